package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

data class ArticleMasterManualCreateRequest(
    val category: String,
    @SerializedName("product_type") val productType: String? = null,
    val brand: String,
    val size: String,
    val color: String? = null,
    val tc: String? = null,
    @SerializedName("bs_size") val bsSize: String? = null,
    val mrp: Double? = null,
    val ptr: Double? = null,
    @SerializedName("ex_mill_price") val exMillPrice: Double? = null,
    @SerializedName("bale_pack_size") val balePackSize: String? = null,
    @SerializedName("season_tag") val seasonTag: String? = null,
    val packing: String? = null,
    val blend: String? = null,
    val units: String? = null,
    @SerializedName("print_style") val printStyle: String? = null
)
