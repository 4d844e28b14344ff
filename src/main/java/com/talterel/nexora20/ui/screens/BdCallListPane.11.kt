package com.talterel.nexora20.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

private fun onStatusToggled(key: String, selectedStatuses: MutableState<Set<String>>) {
    toggleStatus(selectedStatuses, key)
}

@Composable
private fun statusChipLabel(label: String) {
    Text(label, style = MaterialTheme.typography.labelSmall)
}

/**
 * The first entry is compared as literal text in businessTypeSelected, so editing it here means
 * editing that check too.
 */
private val CALL_PROFILE_BUSINESS_OPTIONS = listOf(
    "They are currently into home furnishing business",
    "They are into some other business",
    "The client wants to change / diversify",
    "The client has no business",
)

/**
 * "Bed and Bath" and "Both" are compared as literal text in hfSegmentSelected; keep both places in
 * step.
 */
private val CALL_PROFILE_HF_SEGMENTS = listOf(
    "Bed and Bath",
    "Drapes and Curtains",
    "Department Store",
    "Kids Products",
    "Both",
    "Other",
)

@Composable
private fun ColumnScope.businessTypeMenu(
    businessType: MutableState<String>,
    hfSegment: MutableState<String?>,
    selectedBrands: MutableState<Set<String>>,
    selectedDeals: MutableState<Set<String>>,
    businessMenuOpen: MutableState<Boolean>
) {
    CALL_PROFILE_BUSINESS_OPTIONS.forEach { option ->
        val onClick = remember(businessType, option, hfSegment, selectedBrands, selectedDeals) {
            {
                businessTypeSelected(
                    option,
                    businessType,
                    businessMenuOpen,
                    hfSegment,
                    selectedBrands,
                    selectedDeals
                )
            }
        }
        DropdownMenuItem(
            text = { Text(option, style = MaterialTheme.typography.bodySmall, maxLines = 2) },
            onClick = onClick
        )
    }
}

private fun businessTypeSelected(
    option: String,
    businessType: MutableState<String>,
    businessMenuOpen: MutableState<Boolean>,
    hfSegment: MutableState<String?>,
    selectedBrands: MutableState<Set<String>>,
    selectedDeals: MutableState<Set<String>>
) {
    setBusinessType(businessType, option)
    setBusinessMenuOpen(businessMenuOpen, false)
    // Segment, brand and deal answers only apply to home furnishing businesses.
    if (option != "They are currently into home furnishing business") {
        setHfSegment(hfSegment, null)
        setSelectedBrands(selectedBrands, emptySet())
        setSelectedDeals(selectedDeals, emptySet())
    }
}

private fun onBusinessMenuExpandedChanged(businessMenuOpen: MutableState<Boolean>, it: Boolean) {
    setBusinessMenuOpen(businessMenuOpen, it)
}

@Composable
private fun ColumnScope.hfSegmentMenu(
    hfSegment: MutableState<String?>,
    selectedBrands: MutableState<Set<String>>,
    selectedDeals: MutableState<Set<String>>,
    hfSegmentMenuOpen: MutableState<Boolean>
) {
    CALL_PROFILE_HF_SEGMENTS.forEach { option ->
        val onClick = remember(hfSegment, option, selectedBrands, selectedDeals) {
            {
                hfSegmentSelected(
                    option,
                    hfSegment,
                    hfSegmentMenuOpen,
                    selectedBrands,
                    selectedDeals
                )
            }
        }
        DropdownMenuItem(
            text = { Text(option, style = MaterialTheme.typography.bodySmall) },
            onClick = onClick
        )
    }
}

private fun hfSegmentSelected(
    option: String,
    hfSegment: MutableState<String?>,
    hfSegmentMenuOpen: MutableState<Boolean>,
    selectedBrands: MutableState<Set<String>>,
    selectedDeals: MutableState<Set<String>>
) {
    setHfSegment(hfSegment, option)
    setHfSegmentMenuOpen(hfSegmentMenuOpen, false)
    // Brand and deal answers only apply to the bed and bath segments.
    if (option != "Bed and Bath" && option != "Both") {
        setSelectedBrands(selectedBrands, emptySet())
        setSelectedDeals(selectedDeals, emptySet())
    }
}

private fun onHfSegmentMenuExpandedChanged(hfSegmentMenuOpen: MutableState<Boolean>, it: Boolean) {
    setHfSegmentMenuOpen(hfSegmentMenuOpen, it)
}

private fun onBrandsChanged(selectedBrands: MutableState<Set<String>>, it: Set<String>) {
    setSelectedBrands(selectedBrands, it)
}

private fun onDealsChanged(selectedDeals: MutableState<Set<String>>, it: Set<String>) {
    setSelectedDeals(selectedDeals, it)
}

private fun onNoteChanged(note: MutableState<String>, it: String) {
    setNote(note, it)
}

private fun onDiscardRequested(showDiscardConfirm: MutableState<Boolean>) {
    setShowDiscardConfirm(showDiscardConfirm, true)
}

@Composable
private fun RowScope.saveButtonLabel(isSaving: Boolean) {
    Text(if (isSaving) "Saving…" else "Save feedback")
}

/**
 * Turns the pane's state into the onSave arguments.
 */
private fun callListSaveAction(
    onSave: (
        statuses: List<String>,
        callProfile: String?,
        brandsSelling: String?,
        dealsToShare: String?,
        noteContent: String?,
        onComplete: (Boolean) -> Unit
    ) -> Unit,
    profile: String,
    showExtendedFields: Boolean,
    selectedStatuses: MutableState<Set<String>>,
    selectedBrands: MutableState<Set<String>>,
    selectedDeals: MutableState<Set<String>>,
    note: MutableState<String>,
    onDismiss: () -> Unit
) {
    // Statuses go out as a list in the set's iteration order; if nothing remains after
    // withImplicitCalled, the list becomes ["pending"].
    val statuses = withImplicitCalled(getSelectedStatuses(selectedStatuses)).toList()
    // An empty status selection is saved as pending.
    val statusList = statuses.ifEmpty { listOf("pending") }
    // A blank profile is sent as null rather than as an empty string.
    val profileValue = profile.takeIf { it.isNotBlank() }
    val brands = if (showExtendedFields) {
        // Brands are sorted and joined so the same selection always yields the same text, e.g.
        // {"B", "A"} gives "A, B"; an empty set gives null, not "". When showExtendedFields is
        // false, null is sent even if brands are still selected.
        getSelectedBrands(selectedBrands).sortedBy { it }.joinToString(", ").takeIf { it.isNotEmpty() }
    } else null
    val deals = if (showExtendedFields) {
        // Deals follow the same rule as brands: sorted, joined with ", ", null when empty or when
        // extended fields are hidden.
        getSelectedDeals(selectedDeals).sortedBy { it }.joinToString(", ").takeIf { it.isNotEmpty() }
    } else null
    // A note holding only whitespace trims to empty and is sent as null.
    val noteText = getNote(note).trim().takeIf { it.isNotEmpty() }

    // The pane is dismissed only when the save reports success; on failure onDismiss is not called
    // and the entered answers stay in place.
    onSave(statusList, profileValue, brands, deals, noteText) { ok ->
        if (ok) onDismiss()
    }
}
