package com.talterel.nexora20.ui.screens

/**
 * Returns null for every item, so all items share a single content type.
 */
private object OrderMatchNullContentType : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
