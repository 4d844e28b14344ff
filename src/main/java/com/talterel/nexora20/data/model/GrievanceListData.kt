package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Open and closed lists and their counts are separate keys, so a count need not match the size of
 * its list.
 */
data class GrievanceListData(
    val grievances: List<DistributorGrievance>? = null,
    val open: List<DistributorGrievance>? = null,
    val closed: List<DistributorGrievance>? = null,
    @SerializedName("open_count") val openCount: Int? = null,
    @SerializedName("closed_count") val closedCount: Int? = null,
    val count: Int? = null
)
