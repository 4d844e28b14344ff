package com.talterel.nexora20.ui.hop

/** Maps an item index to the key of the item at that index. */
class ItemKeyFunction(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * The index must lie within items, otherwise the list lookup throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
