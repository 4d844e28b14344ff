package com.talterel.nexora20.data.model

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

/**
 * soPack is the only required field. Gson's default settings leave null optional fields out of the
 * JSON.
 */
data class SoDirectAmSaveRequest(
    @SerializedName("so_pack") val soPack: JsonObject,
    @SerializedName("so_buyer_label") val soBuyerLabel: String? = null,
    @SerializedName("so_source_filename") val soSourceFilename: String? = null,
    val category: String? = null,
    val season: String? = null,
    @SerializedName("distributor_name") val distributorName: String? = null,
    val confirm: Boolean? = null,
)
