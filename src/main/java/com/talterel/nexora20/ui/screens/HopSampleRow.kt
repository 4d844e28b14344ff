package com.talterel.nexora20.ui.screens

/** Row of the sample create dialog. */
data class HopSampleRow(
    val name: String = "",
    val qty: String = "1",
    val unit: String = "",
    val notes: String = ""
)
