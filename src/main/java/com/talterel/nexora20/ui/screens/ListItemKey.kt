package com.talterel.nexora20.ui.screens

private class ListItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    /**
     * Gets the key of items[index]. An out-of-range index throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
