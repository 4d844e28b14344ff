package com.talterel.nexora20.ui.screens

/**
 * As a data class, equality compares every field, not just season.
 */
data class SeasonInfo(val season: String, val open: Boolean, val toCollect: Double, val pendingSo: Int, val foCount: Int)
