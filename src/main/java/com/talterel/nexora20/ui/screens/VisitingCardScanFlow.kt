package com.talterel.nexora20.ui.screens

import androidx.compose.runtime.MutableState
import com.talterel.nexora20.data.model.VisitingCardFields
import com.talterel.nexora20.ui.viewmodels.AuthViewModel
import java.io.File
import kotlin.io.readBytes

/** First capture keeps the front side and asks for the back; a later capture merges both sides and opens the review. */
internal suspend fun scanVisitingCardFlow(
    viewModel: AuthViewModel,
    file: File,
    captureStage: MutableState<Int>,
    frontFields: MutableState<VisitingCardFields?>,
    frontNote: MutableState<String?>,
    askBackSide: MutableState<Boolean>,
    reviewFields: MutableState<VisitingCardFields?>,
    reviewNote: MutableState<String?>,
    showReview: MutableState<Boolean>,
) {
    val bytes = file.readBytes()
    val scanned = viewModel.scanVisitingCard(bytes)
    val note = viewModel.scanCardNote.value
    viewModel.clearScannedCard()
    // Only stage 0 stores the front side; every other stage value merges it with the stored front.
    if (captureStage.value == 0) {
        frontFields.value = scanned
        frontNote.value = note
        askBackSide.value = true
    } else {
        val merged = mergeCardFields(frontFields.value, scanned)
        reviewFields.value = merged
        reviewNote.value =
            listOfNotNull(frontNote.value, note).distinct().joinToString(" ").ifBlank { null }
        showReview.value = true
    }
}
