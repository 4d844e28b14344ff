package com.talterel.nexora20.data.model

/**
 * Party-match result; every field is nullable, so absent JSON keys stay null.
 */
data class DsrPartyMatchData(
    val candidates: List<DsrPartyMatchCandidate>? = null,
    val ambiguous: Boolean? = null,
    val message: String? = null
)
