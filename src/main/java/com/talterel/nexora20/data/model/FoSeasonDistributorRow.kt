package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * None of these fields has a default, so all three must be passed, though each may be null.
 */
data class FoSeasonDistributorRow(
    @SerializedName("distributor_name") val distributorName: String?,
    @SerializedName("total_piece_qty") val totalPieceQty: Double?,
    @SerializedName("total_ex_mill_value") val totalExMillValue: Double?
)
