package com.talterel.nexora20.ui.screens

/** One string in each of the seven supported languages. */
data class SevenStrings(
    val en: String,
    val hi: String,
    val bn: String,
    val ta: String,
    val te: String,
    val kn: String,
    val ml: String,
)
