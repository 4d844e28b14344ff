package com.talterel.nexora20.ui.screens

private class MultiSoItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Maps an index to key(items[index]); an out-of-range index throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
