package com.talterel.nexora20.ui.screens

/** Maps a list index to the key of the item at that position. */
class ApproachDistributorKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Throws if index is outside items.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
