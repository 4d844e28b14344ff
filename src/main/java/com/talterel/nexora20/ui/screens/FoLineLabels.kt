package com.talterel.nexora20.ui.screens

/** FO title and subtitle for one fact line. */
internal data class FoLineLabels(val title: String, val subtitle: String)
