package com.talterel.nexora20.ui.screens

/**
 * Equality and hash cover the mutable fields, so mutating breaks hashed lookups.
 */
data class CommSection(
    val id: Int,
    var title: String,
    var lines: List<CommLineRow>,
    var nextLineId: Int,
)
