package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every field defaults to null, so keys absent from the JSON stay null; buyerCode and
 * distributorName are not carried into toDistributorParty.
 */
data class GlobalSearchPartyHit(
    val id: Long? = null,
    @SerializedName("buyer_code")
    val buyerCode: String? = null,
    @SerializedName("firm_name")
    val firmName: String? = null,
    @SerializedName("firm_nick_name")
    val firmNickName: String? = null,
    val name: String? = null,
    @SerializedName("contact_person")
    val contactPerson: String? = null,
    @SerializedName("distributor_name")
    val distributorName: String? = null,
    @SerializedName("phone_number")
    val phoneNumber: String? = null,
    val city: String? = null,
    @SerializedName("gst_no")
    val gstNo: String? = null,
    val zone: String? = null,
    val region: String? = null,
    val address: String? = null
) {
    /**
     * Blank values count as missing, and firmNickName is never consulted, so a hit with only a
     * nickname shows "Party".
     */
    fun displayName(): String = firmName?.takeIf { it.isNotBlank() }
        ?: name?.takeIf { it.isNotBlank() }
        ?: contactPerson?.takeIf { it.isNotBlank() }
        ?: "Party"

    /** Convert search hit to a [DistributorParty]; fields not in the hit keep their defaults. */
    fun toDistributorParty(): DistributorParty = DistributorParty(
        id = id,
        name = name,
        firmName = firmName,
        firmNickName = firmNickName,
        gstNo = gstNo,
        city = city,
        zone = zone,
        region = region,
        address = address,
        contactPerson = contactPerson,
        phoneNumber = phoneNumber
    )
}
