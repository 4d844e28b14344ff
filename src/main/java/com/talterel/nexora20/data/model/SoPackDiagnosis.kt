package com.talterel.nexora20.data.model

/**
 * Every field has a default, so Kotlin generates a no-arg constructor and Gson keeps these
 * defaults.
 */
data class SoPackDiagnosis(
    val outcome: String? = null,
    val message: String? = null,
    val failed: List<SoPackDiagnosisFailure>? = null,
)
