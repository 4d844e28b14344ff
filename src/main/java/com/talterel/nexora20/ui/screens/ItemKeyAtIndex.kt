package com.talterel.nexora20.ui.screens

private class ItemKeyAtIndex(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Turns a per-item key into an index lookup, so an index outside items throws.
     */
    override fun invoke(p1: Int): Any? = key(items[p1])
}
