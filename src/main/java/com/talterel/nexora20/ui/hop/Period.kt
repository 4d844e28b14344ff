package com.talterel.nexora20.ui.hop

/**
 * Entry order fixes ordinals and the order entries() returns.
 */
internal enum class Period(val label: String) { FY("This FY"), MONTH("This month"), LAST_Q("Last quarter"), LAST_FY("Last FY"), TODAY("Today"), YESTERDAY("Yesterday") }
