package com.talterel.nexora20.ui.hop

/**
 * Given only key and label, this is an optional text field.
 */
data class RField(val key: String, val label: String, val type: String = "text", val required: Boolean = false)
