package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Gson maps these snake_case keys, so Kotlin properties can be renamed without changing the JSON.
 * Because not every parameter has a default, there is no no-arg constructor, and Gson builds the
 * object without calling this constructor. Defaults such as currentBalance = 0.0 and creditNoLimit
 * = 1 apply only when Kotlin code creates a Customer. A missing key parses as null, which is why
 * every field is nullable.
 */
data class Customer(
    @SerializedName("id") val id: Long?,
    @SerializedName("company") val company: String?,
    @SerializedName("contact_person") val contactPerson: String?,
    @SerializedName("city") val city: String?,
    @SerializedName("mobile") val mobile: String?,
    @SerializedName("email") val email: String?,
    @SerializedName("address") val address: String?,
    @SerializedName("gst_no") val gstNo: String?,
    @SerializedName("pan") val pan: String?,
    @SerializedName("customer_type") val customerType: String?,
    @SerializedName("hotel_brand") val hotelBrand: String?,
    @SerializedName("architect") val architect: String?,
    @SerializedName("consultant") val consultant: String?,
    @SerializedName("current_balance") val currentBalance: Double? = 0.0,
    @SerializedName("billing_name") val billingName: String? = null,
    @SerializedName("shipping_address") val shippingAddress: String? = null,
    @SerializedName("shipping_addresses") val shippingAddresses: String? = null,
    @SerializedName("party_kind") val partyKind: String? = null,
    @SerializedName("state") val state: String? = null,
    @SerializedName("gst_type") val gstType: String? = null,
    @SerializedName("industry") val industry: String? = null,
    @SerializedName("opening_balance") val openingBalance: Double? = null,
    @SerializedName("opening_balance_date") val openingBalanceDate: String? = null,
    @SerializedName("opening_balance_reason") val openingBalanceReason: String? = null,
    @SerializedName("credit_limit") val creditLimit: Double? = null,
    @SerializedName("credit_no_limit") val creditNoLimit: Int? = 1,
    @SerializedName("credit_days") val creditDays: Int? = null,
    @SerializedName("additional_fields") val additionalFields: String? = null,
    @SerializedName("status") val status: String? = null,
    @SerializedName("remarks") val remarks: String? = null,
    @SerializedName("potential_rating") val potentialRating: String? = null,
    @SerializedName("assigned_to") val assignedTo: String? = null,
    @SerializedName("products") val products: String? = null,
    @SerializedName("payment_terms") val paymentTerms: String? = null,
    @SerializedName("rating") val rating: String? = null
)
