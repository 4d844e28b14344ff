package com.talterel.nexora20.ui.screens

/** One SO's contribution projected onto the current party's line. */
private data class FoSoLineView(
    val foQty: Double?,      // FO quantity
    val foExmill: Double?,   // FO ex-mill price, if known
    val allSoQty: Double?,   // quantity of all this SO's lines
    val allSoNet: Double?,   // net amount of all this SO's lines
    val thisSoQty: Double?,  // the current party's slice of that SO
    val thisSoNet: Double?,  // net amount of the current party's slice
    val thisSoTotal: Double?,    // total amount of the current party's slice
    val multiSo: Boolean,    // the slice is one of several SOs under one FO
    val othersLabel: String?,// label for other parties' portions
)
