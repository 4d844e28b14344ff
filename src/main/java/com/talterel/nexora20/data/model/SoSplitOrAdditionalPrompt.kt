package com.talterel.nexora20.data.model

/**
 * Only foLeftoverQty and recommendedAction may be omitted; newQty and newNet must be passed, even
 * as null.
 */
data class SoSplitOrAdditionalPrompt(
    val filledOrderId: Long,
    val parents: List<SoParentCandidate>,
    val newQty: Double?,
    val newNet: Double?,
    val foLeftoverQty: Double? = null,
    val recommendedAction: String? = null,
)
