package com.talterel.nexora20.ui.screens

/** Confirmation offered after a manual target was saved: the FY label, that FY's target
 *  narration and the draft target to continue editing. */
data class TaDistAfterManualConfirm(val fyLabel: String, val fyTargetNarration: String, val draft: TaEditTarget)
