package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Only name is required. Gson omits null fields by default, but forceCreate is sent as false
 * unless set.
 */
data class DsrDraftResolveRequest(
    val name: String,
    @SerializedName("owner_name") val ownerName: String? = null,
    @SerializedName("contact_person") val contactPerson: String? = null,
    val phone: String? = null,
    val address: String? = null,
    val city: String? = null,
    val location: String? = null,
    @SerializedName("distributor_id") val distributorId: Long? = null,
    val kind: String? = null,
    @SerializedName("link_party_id") val linkPartyId: Long? = null,
    @SerializedName("force_create") val forceCreate: Boolean? = false,
)
