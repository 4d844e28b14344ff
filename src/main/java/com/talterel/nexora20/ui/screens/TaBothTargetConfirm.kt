package com.talterel.nexora20.ui.screens

/**
 * Carries one rupee target with two narrations, distNarration and manualNarration.
 */
private data class TaBothTargetConfirm(
    val yearId: Long,
    val targetRupees: Double,
    val distNarration: String,
    val manualNarration: String
)
