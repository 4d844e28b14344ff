package com.talterel.nexora20.ui.screens

private class ItemContentTypeAtIndex(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Turns a per-item content type into an index lookup, so an index outside items throws.
     */
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
