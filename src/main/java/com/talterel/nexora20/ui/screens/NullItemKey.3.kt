package com.talterel.nexora20.ui.screens

/**
 * Maps every item to null, whatever the item is.
 */
private object NullItemKey : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
