package com.talterel.nexora20.ui.screens

import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.talterel.nexora20.data.model.CallListRow
import com.talterel.nexora20.ui.util.AlertDialog

@Composable
private fun CallListFeedbackSheet(
    row: CallListRow,
    initialDraft: CallListFeedbackDraft,
    brandOptions: List<String>,
    dealOptions: List<String>,
    isSaving: Boolean,
    onDraftChange: (CallListFeedbackDraft) -> Unit,
    onDismiss: () -> Unit,
    onDiscard: () -> Unit,
    onAddBrand: (String, (Boolean, List<String>) -> Unit) -> Unit,
    onAddDeal: (String, (Boolean, List<String>) -> Unit) -> Unit,
    onSave: (List<String>, String, String, String, String, (Boolean) -> Unit) -> Unit
) {
    // State keyed on row.id resets only when another row is shown; a new initialDraft for the same
    // row is ignored.
    val selectedStatuses = remember(row.id) { mutableStateOf(initialDraft.statuses) }
    // Parsed once per row; first is the business type, second the segment.
    val initialProfileNotes = remember(row.id) { parseCallProfileNotes(initialDraft.profile) }
    val businessType =
        remember(row.id) { mutableStateOf(initialProfileNotes.first) }
    val hfSegment =
        remember(row.id) { mutableStateOf(initialProfileNotes.second) }
    val selectedBrands = remember(row.id) { mutableStateOf(initialDraft.brands) }
    val selectedDeals = remember(row.id) { mutableStateOf(initialDraft.deals) }
    val note = remember(row.id) { mutableStateOf(initialDraft.note) }
    // Not keyed on row.id, so an open dialog or menu stays open if the row changes.
    val showDiscardConfirm = remember { mutableStateOf(false) }
    val businessMenuOpen = remember { mutableStateOf(false) }
    val hfSegmentMenuOpen = remember { mutableStateOf(false) }
    // Opens fully, with no half-height stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Baseline is the row's saved values, not initialDraft, so a restored unsaved draft counts as
    // dirty before any edit.
    val savedBaseline = remember(row.id) { row.toFeedbackDraft() }
    val profile = buildCallProfileNotes(businessType.value, hfSegment.value)
    val showHfSegmentDropdown =
        businessType.value == "They are currently into home furnishing business"
    val showExtendedFields =
        callProfileShowsExtendedFields(businessType.value, hfSegment.value)
    val currentDraft = CallListFeedbackDraft(
        statuses = selectedStatuses.value,
        profile = profile,
        brands = selectedBrands.value,
        deals = selectedDeals.value,
        note = note.value
    )
    val isDirty = currentDraft != savedBaseline
    // Keyed on the draft value, so it runs once on first show and again only when some field
    // changes, pushing each edit to the caller.
    LaunchedEffect(currentDraft) {
        onDraftChange(currentDraft)
    }

    if (showDiscardConfirm.value) {
        AlertDialog(
            onDismissRequest = { showDiscardConfirm.value = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        showDiscardConfirm.value = false
                        onDiscard()
                    }
                ) {
                    Text("Discard")
                }
            },
            dismissButton = {
                TextButton(onClick = { showDiscardConfirm.value = false }) {
                    Text("Keep editing")
                }
            },
            title = { Text("Discard changes?") },
            text = { Text("You have unsaved edits. Close anyway?") }
        )
    }

    // Save stays blocked while the home furnishing type lacks a segment; this text must match the
    // check for showHfSegmentDropdown exactly.
    val profileBlockingSave =
        businessType.value == "They are currently into home furnishing business" && hfSegment.value == null
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState
    ) {
        CallListFeedbackSheetContent(
            row = row,
            showHfSegmentDropdown = showHfSegmentDropdown,
            showExtendedFields = showExtendedFields,
            brandOptions = brandOptions,
            selectedBrands = selectedBrands,
            isSaving = isSaving,
            onAddBrand = onAddBrand,
            dealOptions = dealOptions,
            selectedDeals = selectedDeals,
            onAddDeal = onAddDeal,
            note = note,
            isDirty = isDirty,
            profileBlockingSave = profileBlockingSave,
            onSave = onSave,
            selectedStatuses = selectedStatuses,
            profile = profile,
            onDismiss = onDismiss,
            businessType = businessType,
            businessMenuOpen = businessMenuOpen,
            hfSegment = hfSegment,
            hfSegmentMenuOpen = hfSegmentMenuOpen,
            showDiscardConfirm = showDiscardConfirm
        )
    }
}
