package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Absent keys keep these defaults, so ci is on unless sent, but an explicit JSON null still yields
 * null.
 */
data class TaAchievementChannels(
    val manual: Boolean? = false,
    val so: Boolean? = false,
    val ci: Boolean? = true,
    @SerializedName("financial_year_id") val financialYearId: Long? = null,
)
