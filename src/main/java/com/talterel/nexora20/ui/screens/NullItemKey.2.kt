package com.talterel.nexora20.ui.screens

private object NullItemKey : (Any) -> Any? {
    /**
     * Returns null for every item, whatever the item is.
     */
    override fun invoke(it: Any): Any? = null
}
