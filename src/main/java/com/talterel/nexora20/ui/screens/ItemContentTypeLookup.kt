package com.talterel.nexora20.ui.screens

class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * index must lie within items. A null content type is allowed.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
