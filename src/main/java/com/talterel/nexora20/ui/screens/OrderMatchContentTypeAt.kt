package com.talterel.nexora20.ui.screens

private class OrderMatchContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Maps an index to contentType(items[index]); an out-of-range index throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
