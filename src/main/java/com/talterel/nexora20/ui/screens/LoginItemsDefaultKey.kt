package com.talterel.nexora20.ui.screens

/** Default content type for the login rows: every row shares the same (null) type. */
object LoginItemsDefaultKey : (Any?) -> Any? {
    /**
     * The argument is ignored, so every item, including null, maps to null.
     */
    override fun invoke(index: Any?): Any? = null
}
