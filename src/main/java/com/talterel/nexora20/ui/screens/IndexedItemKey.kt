package com.talterel.nexora20.ui.screens

/**
 * Builds the key from the index and its item; an index outside items throws.
 */
private class IndexedItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(index, items[index])
}
