package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every field but id has a null default, so any JSON key may be missing.
 */
data class DistributorParty(
    val id: Long?,
    val name: String? = null,
    @SerializedName("firm_name") val firmName: String? = null,
    @SerializedName("firm_nick_name") val firmNickName: String? = null,
    @SerializedName("gst_number") val gstNumber: String? = null,
    @SerializedName("gst_no") val gstNo: String? = null,
    val territory: String? = null,
    val city: String? = null,
    val location: String? = null,
    val zone: String? = null,
    val state: String? = null,
    val region: String? = null,
    val address: String? = null,
    val pincode: String? = null,
    @SerializedName("contact_person") val contactPerson: String? = null,
    @SerializedName("contact_person_role") val contactPersonRole: String? = null,
    @SerializedName("owner_name") val ownerName: String? = null,
    val phone: String? = null,
    @SerializedName("phone_number") val phoneNumber: String? = null,
    @SerializedName("phone_number_2") val phoneNumber2: String? = null,
    @SerializedName("secondary_retailer_name") val secondaryRetailerName: String? = null,
    @SerializedName("secondary_retailer_phone_number") val secondaryRetailerPhone: String? = null,
    @SerializedName("secondary_distributor_name") val secondaryDistributorName: String? = null,
    @SerializedName("secondary_distributor_phone_number") val secondaryDistributorPhone: String? = null,
    @SerializedName("secondary_distributor_birthday") val secondaryDistributorBirthday: String? = null,
    @SerializedName("secondary_distributor_anniversary") val secondaryDistributorAnniversary: String? = null,
    @SerializedName("sales_executive_name") val salesExecutiveName: String? = null,
    @SerializedName("sales_executive_phone_number") val salesExecutivePhone: String? = null,
    @SerializedName("sales_executive_email") val salesExecutiveEmail: String? = null,
    @SerializedName("sales_executive_birthday") val salesExecutiveBirthday: String? = null,
    @SerializedName("sales_executive_anniversary") val salesExecutiveAnniversary: String? = null,
    @SerializedName("credit_limit") val creditLimit: Double? = null,
    @SerializedName("payment_terms") val paymentTerms: String? = null,
    @SerializedName("buyer_code") val buyerCode: String? = null,
    val birthday: String? = null,
    val anniversary: String? = null,
    val email: String? = null,
    @SerializedName("retailer_code") val retailerCode: String? = null,
    @SerializedName("distributor_code") val distributorCode: String? = null,
    @SerializedName("distributor_id") val distributorId: Long? = null,
    @SerializedName("distributor_name") val distributorName: String? = null,
    val category: String? = null,
    val status: String? = null,
) {
    // Never blank: uses the firm name, then the name, then the fixed "Customer".
    fun displayName(): String =
        firmName?.takeIf { it.isNotBlank() }
            ?: name?.takeIf { it.isNotBlank() }
            ?: "Customer"

    // A missing or blank status counts as active. Any value other than "active", in any case,
    // makes the party inactive.
    val isActiveParty: Boolean
        get() = status.isNullOrBlank() || status.equals("active", ignoreCase = true)

    /** Owner / proprietor — name only, no phone. */
    fun displayOwnerOrConcern(): String? = when {
        !ownerName.isNullOrBlank() -> ownerName
        !contactPerson.isNullOrBlank() -> contactPerson
        // A name equal to the firm name, ignoring case, is dropped so the firm is not shown again
        // as its own owner.
        !name.isNullOrBlank() -> if (firmName.isNullOrBlank() || !name.equals(firmName, ignoreCase = true)) name else null
        else -> null
    }

    /** Phone numbers only. */
    fun displayPhone(): String? = phone?.takeIf { it.isNotBlank() }
        ?: phoneNumber?.takeIf { it.isNotBlank() }
        ?: phoneNumber2?.takeIf { it.isNotBlank() }

    // Falls back from city to location to region. Returns null when all three are blank.
    fun displayCity(): String? = city?.takeIf { it.isNotBlank() }
        ?: location?.takeIf { it.isNotBlank() }
        ?: region?.takeIf { it.isNotBlank() }

    // gst_no wins over gst_number when both are filled. Returns null if both are blank.
    fun displayGst(): String? = gstNo?.takeIf { it.isNotBlank() }
        ?: gstNumber?.takeIf { it.isNotBlank() }

    // Lowercased so matching can ignore case. Null fields are dropped, but blank strings still add
    // spaces. Only one GST field goes in, the one displayGst picks. City is added only through
    // displayCity, so the location or region it falls back to can appear twice.
    fun searchBlob(): String =
        listOfNotNull(
            firmName,
            firmNickName,
            name,
            contactPerson,
            contactPersonRole,
            ownerName,
            displayCity(),
            state,
            region,
            zone,
            territory,
            location,
            address,
            pincode,
            displayGst(),
            phone,
            phoneNumber,
            phoneNumber2,
            secondaryRetailerName,
            secondaryRetailerPhone,
            secondaryDistributorName,
            secondaryDistributorPhone,
            salesExecutiveName,
            salesExecutivePhone,
            salesExecutiveEmail,
            email,
            retailerCode,
            distributorCode,
            buyerCode,
            paymentTerms,
        ).joinToString(" ").lowercase()
}
