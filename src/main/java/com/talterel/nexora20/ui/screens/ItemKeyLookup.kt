package com.talterel.nexora20.ui.screens

class ItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    /**
     * index must lie within items. key must not return null.
     */
    override fun invoke(index: Int): Any {
        val item = items[index]
        return key(item)
    }
}
