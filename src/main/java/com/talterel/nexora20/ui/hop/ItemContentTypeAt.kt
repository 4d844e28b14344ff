package com.talterel.nexora20.ui.hop

// Maps an index to the content type of the item at that index.
class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * As in ItemKeyAt, an out-of-range index throws from List.get.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
