package com.talterel.nexora20.ui.hop

/**
 * Returns null for every item, whatever the item is.
 */
private object GstRatePickerDefaultKey : (Any?) -> Nothing? { override fun invoke(p1: Any?): Nothing? = null }
