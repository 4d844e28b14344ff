package com.talterel.nexora20.ui.screens

import com.talterel.nexora20.data.model.GrievanceDistributorOption

/**
 * total is stored, not computed, so nothing makes it equal open plus closed.
 */
internal data class GrievanceDistSummary(
    val distributor: GrievanceDistributorOption,
    val open: Int,
    val closed: Int,
    val total: Int
)
