package com.talterel.nexora20.data.model

/**
 * Matches are null when the response omits them, so callers must handle null and empty.
 */
data class HopPartyDupCheckData(
    val matches: List<HopPartyDupMatch>? = null
)
