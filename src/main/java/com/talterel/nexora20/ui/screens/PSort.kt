package com.talterel.nexora20.ui.screens

/**
 * Each label is the display text for its sort choice.
 */
private enum class PSort(val label: String) {
    FEATURED("Featured"),
    AZ("Name A–Z"),
    DUE("Highest due"),
}
