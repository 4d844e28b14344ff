package com.talterel.nexora20.ui.hop

/**
 * Maps a list position to the key of that item; an index outside items throws.
 */
private class GstRatePickerKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        key(items[index])
}
