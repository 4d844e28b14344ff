package com.talterel.nexora20.ui.screens

/** Maps a lazy-list index to the key of the item at that index. */
internal class ItemsKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException from List.get.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
