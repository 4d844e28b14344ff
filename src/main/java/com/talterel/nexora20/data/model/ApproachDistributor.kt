package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

data class ApproachDistributor(
    val id: Long? = null,
    @SerializedName("firm_name") val firmName: String? = null,
    @SerializedName("owner_name") val ownerName: String? = null,
    @SerializedName("contact_nos") val contactNos: String? = null,
    @SerializedName("city_area") val cityArea: String? = null,
    val location: String? = null,
    val address: String? = null,
    @SerializedName("monthly_ht") val monthlyHt: String? = null,
    @SerializedName("main_categories") val mainCategories: String? = null,
    @SerializedName("main_categories_list") val mainCategoriesList: List<String>? = null,
    @SerializedName("channel_type") val channelType: String? = null,
    @SerializedName("existing_or_new") val existingOrNew: String? = null,
    @SerializedName("customer_type") val customerType: String? = null,
    @SerializedName("source_visit_id") val sourceVisitId: Long? = null,
    @SerializedName("source_visit_date") val sourceVisitDate: String? = null,
    val notes: List<ApproachDistributorNote>? = null,
    @SerializedName("created_at") val createdAt: String? = null,
    @SerializedName("updated_at") val updatedAt: String? = null,
    val username: String? = null
)
