package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every property is nullable with a null default, so Gson can fill it from a partial JSON object.
 * A key missing from the payload stays null, not empty. Mobile, GST and PAN are strings, so
 * leading zeros stay as sent.
 */
data class VisitingCardFields(
    @SerializedName("company")        val company:      String? = null,
    @SerializedName("contact_person") val contactPerson: String? = null,
    @SerializedName("designation")    val designation:  String? = null,
    @SerializedName("mobile")         val mobile:       String? = null,
    @SerializedName("email")          val email:        String? = null,
    @SerializedName("website")        val website:      String? = null,
    @SerializedName("address")        val address:      String? = null,
    @SerializedName("city")           val city:         String? = null,
    @SerializedName("gst_no")         val gstNo:        String? = null,
    @SerializedName("pan")            val pan:          String? = null,
    @SerializedName("customer_type")  val customerType: String? = null,
    @SerializedName("remarks")        val remarks:      String? = null,
)
