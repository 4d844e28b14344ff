package com.talterel.nexora20.ui.screens

/**
 * Always yields null, and an index outside items still throws on the lookup.
 */
private class IndexedItemContentType(private val items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
