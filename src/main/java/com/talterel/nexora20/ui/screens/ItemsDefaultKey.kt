package com.talterel.nexora20.ui.screens

/** Default lazy-list item lambda that always yields null. */
internal object ItemsDefaultKey : (Any?) -> Nothing? {
    /**
     * A null key makes the lazy list fall back to position-based keys.
     */
    override fun invoke(item: Any?): Nothing? = null
}
