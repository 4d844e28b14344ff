package com.talterel.nexora20.data.model

// ── Desk Info ──────────────────────────────────────────────────────────────
data class HopDeskInfo(
    val status:  String? = null,
    val message: String? = null,
    val amount:  Double? = null
)
