package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

data class CreateDistributorRequest(
    val name: String? = null,
    @SerializedName("contact_person_role") val contactPersonRole: String? = null,
    @SerializedName("firm_name") val firmName: String? = null,
    @SerializedName("firm_nick_name") val firmNickName: String? = null,
    @SerializedName("distributor_code") val distributorCode: String? = null,
    @SerializedName("buyer_code") val buyerCode: String? = null,
    @SerializedName("phone_number") val phoneNumber: String? = null,
    @SerializedName("phone_number_2") val phoneNumber2: String? = null,
    val email: String? = null,
    val address: String? = null,
    val location: String? = null,
    val pincode: String? = null,
    val zone: String? = null,
    val territory: String? = null,
    val region: String? = null,
    @SerializedName("gst_no") val gstNo: String? = null,
    @SerializedName("payment_terms") val paymentTerms: String? = null,
    @SerializedName("credit_limit") val creditLimit: Double? = null,
    val birthday: String? = null,
    val anniversary: String? = null,
    @SerializedName("secondary_distributor_name") val secondaryDistributorName: String? = null,
    @SerializedName("secondary_distributor_phone_number") val secondaryDistributorPhone: String? = null,
    @SerializedName("secondary_distributor_birthday") val secondaryDistributorBirthday: String? = null,
    @SerializedName("secondary_distributor_anniversary") val secondaryDistributorAnniversary: String? = null,
    @SerializedName("sales_executive_name") val salesExecutiveName: String? = null,
    @SerializedName("sales_executive_phone_number") val salesExecutivePhone: String? = null,
    @SerializedName("sales_executive_email") val salesExecutiveEmail: String? = null,
    @SerializedName("sales_executive_birthday") val salesExecutiveBirthday: String? = null,
    @SerializedName("sales_executive_anniversary") val salesExecutiveAnniversary: String? = null,
    val status: String? = null
)
