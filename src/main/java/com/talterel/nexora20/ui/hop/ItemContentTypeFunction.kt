package com.talterel.nexora20.ui.hop

/** Maps an item index to the content type of the item at that index. */
class ItemContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The index must lie within items. The result may be null.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
