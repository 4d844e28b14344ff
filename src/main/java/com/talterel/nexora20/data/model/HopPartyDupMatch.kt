package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Each field may be absent and stay null; JSON key party_type fills partyType.
 */
data class HopPartyDupMatch(
    val id: Long? = null,
    val company: String? = null,
    @SerializedName("party_type")
    val partyType: String? = null
)
