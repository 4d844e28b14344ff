package com.talterel.nexora20.ui.screens

/** Maps a lazy-list index to the content type of the item at that index. */
internal class ItemsContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException from List.get.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
