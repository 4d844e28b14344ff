package com.talterel.nexora20.data.model

/**
 * The decision an Article Master upload waits for: confirm the detected category and season, or
 * resolve price conflicts. The upload bytes stay held until the prompt is answered or cancelled.
 */
sealed class AmUploadPrompt {
    data class ConfirmCategorySeason(
        val detectedCategory: String,
        val articleCount: Int,
        val breakdownText: String,
        val suggestedSeasonTag: String?,
    ) : AmUploadPrompt()

    /** The already* counts are rows the server saved before it stopped at the conflicts. */
    data class ResolveConflicts(
        val message: String,
        val conflicts: List<ArticleMasterUploadConflict>,
        val alreadyCreated: Int,
        val alreadyUpdated: Int,
        val alreadySkipped: Int,
    ) : AmUploadPrompt()
}
