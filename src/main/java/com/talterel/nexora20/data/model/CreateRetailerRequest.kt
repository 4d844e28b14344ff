package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Payload sent to the server when creating a new retailer.
 *
 * All fields except [name] are optional.
 */
data class CreateRetailerRequest(
    val name: String,

    @SerializedName("distributor_id")
    val distributorId: Long? = null,

    @SerializedName("contact_person")
    val contactPerson: String? = null,

    @SerializedName("phone_number")
    val phoneNumber: String? = null,

    @SerializedName("phone_number_2")
    val phoneNumber2: String? = null,

    val email: String? = null,
    val address: String? = null,
    val location: String? = null,
    val state: String? = null,
    val pincode: String? = null,

    @SerializedName("gst_no")
    val gstNo: String? = null,

    val category: String? = null
)
