package com.talterel.nexora20.ui.screens

/**
 * Each label is the title shown for its edit section.
 */
private enum class PartyEditTab(val label: String) { GST("GST & Address"), CREDIT("Credit & Balance"), MORE("Additional Fields") }
