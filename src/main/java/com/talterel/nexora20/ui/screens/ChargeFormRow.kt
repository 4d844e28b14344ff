package com.talterel.nexora20.ui.screens

/** Editable charge row: name, amount and GST percent as entered text. */
internal data class ChargeFormRow(
    val name: String = "",
    val amount: String = "",
    val gstPct: String = "",
)
