package com.talterel.nexora20.ui.hop

/** A bill-level charge line. */
data class HeldCharge(val name: String = "", val amount: String = "", val gstPct: String = "0")
