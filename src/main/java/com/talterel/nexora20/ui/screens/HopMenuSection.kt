package com.talterel.nexora20.ui.screens

/**
 * Private to this file. items holds HopDrawerDest entries rather than key strings.
 */
private data class HopMenuSection(val title: String, val icon: String, val tint: Long, val items: List<HopDrawerDest>)
