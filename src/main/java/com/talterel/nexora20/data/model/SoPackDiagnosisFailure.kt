package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

 /**
  * File and so_number may each be null, so a failure can identify either one alone.
  */
 data class SoPackDiagnosisFailure(
    val file: String? = null,
    @SerializedName("so_number") val soNumber: String? = null,
    val reason: String? = null,
)
