package com.talterel.nexora20.ui.hop

/**
 * Maps a list position to the content type of that item; an index outside items throws.
 */
private class GstRatePickerTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
