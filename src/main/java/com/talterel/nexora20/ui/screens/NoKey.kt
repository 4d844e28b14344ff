package com.talterel.nexora20.ui.screens

/**
 * Key function that gives null for every item.
 */
class NoKey : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
