package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

data class HopPartySaveRequest(
        val company: String,
        @SerializedName("contact_person") val contactPerson: String? = null,
        val mobile: String? = null,
        val email: String? = null,
        val city: String? = null,
        val industry: String? = null,
        @SerializedName("customer_type") val customerType: String? = null,
        @SerializedName("hotel_brand") val hotelBrand: String? = null,
        val architect: String? = null,
        val consultant: String? = null,
        @SerializedName("potential_rating") val potentialRating: String? = null,
        @SerializedName("assigned_to") val assignedTo: String? = null,
        val address: String? = null,
        @SerializedName("gst_no") val gstNo: String? = null,
        val pan: String? = null,
        val status: String? = "active",
        val remarks: String? = null,
        val products: String? = null,
        @SerializedName("payment_terms") val paymentTerms: String? = null,
        val rating: String? = null,
        @SerializedName("billing_name") val billingName: String? = null,
        @SerializedName("shipping_address") val shippingAddress: String? = null,
        @SerializedName("shipping_addresses") val shippingAddresses: List<String>? = null,
        val state: String? = null,
        @SerializedName("gst_type") val gstType: String? = null,
        @SerializedName("opening_balance") val openingBalance: String? = null,
        @SerializedName("opening_balance_date") val openingBalanceDate: String? = null,
        @SerializedName("opening_balance_reason") val openingBalanceReason: String? = null,
        @SerializedName("credit_limit") val creditLimit: String? = null,
        @SerializedName("credit_no_limit") val creditNoLimit: Int? = 1,
        @SerializedName("additional_fields") val additionalFields: String? = "[]",
        @SerializedName("force_save")
        val forceSave: Boolean? = null
)
