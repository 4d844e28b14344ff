package com.talterel.nexora20.ui.screens

/**
 * Always yields null for any item, and one shared instance serves every caller.
 */
internal object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(article: Any?): Nothing? = null
}
