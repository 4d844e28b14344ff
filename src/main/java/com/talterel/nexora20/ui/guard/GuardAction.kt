package com.talterel.nexora20.ui.guard

import com.google.gson.annotations.SerializedName

// "Inspect" navigation target attached to an issue: the view to open and,
// where relevant, the party or document it refers to.
data class GuardAction(
    val view: String? = null,
    @SerializedName("party_id") val partyId: Long? = null,
    @SerializedName("party_type") val partyType: String? = null,
    @SerializedName("doc_id") val docId: Long? = null,
    val label: String? = null,
)
