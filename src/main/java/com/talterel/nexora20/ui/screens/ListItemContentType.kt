package com.talterel.nexora20.ui.screens

private class ListItemContentType(
    private val contentType: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    /**
     * Gets the content type of items[index]. An out-of-range index throws.
     */
    override fun invoke(index: Int): Any = contentType(items[index])
}
