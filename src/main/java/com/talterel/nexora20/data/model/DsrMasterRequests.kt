package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

// Bodies that add one named entry to a DSR master list, plus the day-close body.

data class DsrCompetitorBrandRequest(
    @SerializedName("name") val name: String,
)

data class DsrMainCategoryRequest(
    @SerializedName("name") val name: String,
)

data class DsrLowStockReasonRequest(
    @SerializedName("name") val name: String,
)

data class DsrVisitIssueRequest(
    @SerializedName("name") val name: String,
)

data class DsrPlacementCategoryRequest(
    @SerializedName("name") val name: String,
)

data class DsrDayCloseRequest(
    @SerializedName("date") val date: String,
)
