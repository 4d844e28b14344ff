package com.talterel.nexora20.ui.screens

/** A line being edited in the others-edit dialog; [amountText] is the amount as typed. */
data class LineDraft(val id: String, val name: String, val amountText: String)
