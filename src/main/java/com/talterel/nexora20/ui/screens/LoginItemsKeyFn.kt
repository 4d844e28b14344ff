package com.talterel.nexora20.ui.screens

class LoginItemsKeyFn(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Looks up the item at index, then applies key; out-of-range indexes throw.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
