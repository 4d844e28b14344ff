package com.talterel.nexora20.data.model

/**
 * Sealed, so an exhaustive when over a prompt needs no else branch; adding a subclass breaks every
 * such when until it handles the new case.
 */
sealed class FoUploadPrompt {

    data class ConfirmDistributor(
        val suggested: FoSuggestedDistributor?,
        val filenameHint: String?,
        val message: String?
    ) : FoUploadPrompt()

    data class PickQtyColumn(
        val candidates: List<FoQtyColumnCandidate>,
        val category: String?,
        val guidance: String?,
        val message: String?
    ) : FoUploadPrompt()

    data class ConfirmSeason(
        val lastSeason: String?,
        val category: String?,
        val message: String? = null
    ) : FoUploadPrompt()

    data class PickDistributorManual(
        val message: String? = null
    ) : FoUploadPrompt()

    data class ConfirmSave(
        val preview: FilledOrderUploadResponse
    ) : FoUploadPrompt()

    data class ConfirmReplace(
        val message: String?,
        val category: String?,
        val season: String?
    ) : FoUploadPrompt()
}
