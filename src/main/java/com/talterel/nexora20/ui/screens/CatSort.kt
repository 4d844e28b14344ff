package com.talterel.nexora20.ui.screens

/**
 * label is the text shown for each option, not the constant name.
 */
private enum class CatSort(val label: String) {
    DEFAULT("Default"),
    AZ("Name A–Z"),
    STOCK("In stock first"),
}
