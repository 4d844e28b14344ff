package com.talterel.nexora20.data.model

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

// soPack is carried as a raw JsonObject.
data class NoSheetPackRequest(
    @SerializedName("so_pack")
    val soPack: JsonObject,
    val confirm: Boolean? = null,
    val decisions: Map<String, String>? = null,
    @SerializedName("so_source_filename")
    val soSourceFilename: String? = null
)
