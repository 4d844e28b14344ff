package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/** One party-match candidate. */
data class DsrPartyMatchCandidate(
    val id: Long? = null,
    val kind: String? = null,
    val name: String? = null,
    val city: String? = null,
    val phone: String? = null,
    val address: String? = null,
    @SerializedName("distributor_id") val distributorId: Long? = null,
    val score: Int? = null,
    val reasons: List<String>? = null,
    @SerializedName("needs_user_help") val needsUserHelp: Boolean? = null
)
