package com.talterel.nexora20.ui.screens

/**
 * Gives every item the same null key.
 */
object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
