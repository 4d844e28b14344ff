package com.talterel.nexora20.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.talterel.nexora20.data.model.CallListRow
import com.talterel.nexora20.ui.theme.NxSpace

// Content of the call feedback bottom sheet: shop details, outcome chips,
// profile dropdowns, brand and deal pickers, the note field and the actions.
@Composable
fun CallListFeedbackSheetBody(
    row: CallListRow,
    profile: String?,
    selectedStatuses: MutableState<Set<String>>,
    businessType: MutableState<String?>,
    businessMenuOpen: MutableState<Boolean>,
    showHfSegmentDropdown: Boolean,
    hfSegment: MutableState<String?>,
    hfSegmentMenuOpen: MutableState<Boolean>,
    showExtendedFields: Boolean,
    brandOptions: List<String>,
    selectedBrands: MutableState<Set<String>>,
    onAddBrand: (String) -> Unit,
    dealOptions: List<String>,
    selectedDeals: MutableState<Set<String>>,
    onAddDeal: (String) -> Unit,
    note: MutableState<String>,
    isSaving: Boolean,
    isDirty: Boolean,
    profileBlockingSave: Boolean,
    onSave: (String, Set<String>, Boolean, Set<String>, Set<String>, String) -> Unit,
    onDismiss: () -> Unit,
    showDiscardConfirm: MutableState<Boolean>,
) {
    // The second padding adds to the first, giving 36dp at the bottom and 8dp at the top.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = NxSpace.screen, vertical = 8.dp)
            .padding(bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // A null name shows "Shop". The phone line is left out entirely when it is null or blank.
        Text(
            text = row.shopName ?: "Shop",
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
        )
        row.phone?.takeIf { it.isNotBlank() }?.let { phone ->
            Text(text = phone, style = MaterialTheme.typography.bodySmall)
        }

        Text(
            text = "Call outcome (Called is added automatically)",
            style = MaterialTheme.typography.labelMedium,
        )
        Text(
            text = "Pick Follow up, Not interested, etc. — Called is recorded with it.",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f),
        )
        // Scrolls sideways so the chips stay on one line instead of wrapping.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // "pending" does not count as an outcome here. For example, with {pending, called}
            // selected Called stays enabled, but adding "follow up" disables it.
            CallListReviewStatuses.forEach { (value, label) ->
                val selected = value in selectedStatuses.value
                // Called can only be toggled while no other outcome is picked.
                val enabled = when (value) {
                    "called" -> selectedStatuses.value.none { it !in setOf("pending", "called") }
                    else -> true
                }
                FilterChip(
                    selected = selected,
                    onClick = {
                        selectedStatuses.value = selectedStatuses.value.toggleStatus(value)
                    },
                    label = { Text(label) },
                    enabled = enabled,
                )
            }
        }

        // Read once so the shown label and the error flag use the same value in this composition.
        val businessTypeValue = businessType.value
        CallListSingleSelectDropdown(
            label = "What they do / profile",
            value = businessTypeValue ?: "Select business type",
            expanded = businessMenuOpen.value,
            onExpandedChange = { businessMenuOpen.value = it },
            isError = businessTypeValue == null,
        ) {
            BdBusinessTypes.forEach { option ->
                DropdownMenuItem(
                    text = { Text(option) },
                    onClick = {
                        businessType.value = option
                        businessMenuOpen.value = false
                    },
                )
            }
        }

        // Both options set hfSegment to the displayed text itself. Null stays flagged as an error
        // until one is picked.
        if (showHfSegmentDropdown) {
            val hfValue = hfSegment.value
            CallListSingleSelectDropdown(
                label = "Home furnishing type",
                value = hfValue ?: "Select category",
                expanded = hfSegmentMenuOpen.value,
                onExpandedChange = { hfSegmentMenuOpen.value = it },
                isError = hfValue == null,
            ) {
                listOf("Home furnishing", "Both").forEach { option ->
                    DropdownMenuItem(
                        text = { Text(option) },
                        onClick = {
                            hfSegment.value = option
                            hfSegmentMenuOpen.value = false
                        },
                    )
                }
            }
        }

        // Both pickers share isSaving, so adding a brand or deal is locked while a save is
        // running.
        if (showExtendedFields) {
            CallListCatalogDropdown(
                label = "Brands carried",
                hint = "Multi-select — use Add new brand inside the list",
                placeholder = "Select brands",
                addLabel = "+ Add new brand",
                emptyLabel = "No brands yet — add one above",
                addTitle = "Add new brand",
                fieldLabel = "Brand name",
                requiredMessage = "Brand name required",
                errorMessage = "Could not save brand. Try again.",
                options = brandOptions,
                selected = selectedBrands.value,
                onSelectedChange = { selectedBrands.value = it },
                isSaving = isSaving,
                onAdd = onAddBrand,
            )
            CallListCatalogDropdown(
                label = "Deals in",
                hint = "Multi-select — use Add new inside the list",
                placeholder = "Select deals",
                addLabel = "+ Add new",
                emptyLabel = "No deals yet — add one above",
                addTitle = "Add new deal",
                fieldLabel = "Deal name",
                requiredMessage = "Deal name required",
                errorMessage = "Could not save deal. Try again.",
                options = dealOptions,
                selected = selectedDeals.value,
                onSelectedChange = { selectedDeals.value = it },
                isSaving = isSaving,
                onAdd = onAddDeal,
            )
        }

        OutlinedTextField(
            value = note.value,
            onValueChange = { note.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Notes") },
            minLines = 2,
        )

        Text(
            text = "Swipe down only hides this sheet. Filled details stay until you Save or Discard.",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.55f),
        )

        // Discard only opens the confirmation. It does not clear any field itself, and it is
        // locked while a save is running.
        if (isDirty) {
            OutlinedButton(
                onClick = { showDiscardConfirm.value = true },
                modifier = Modifier.fillMaxWidth(),
                enabled = !isSaving,
                shape = RoundedCornerShape(12.dp),
            ) {
                Text("Discard")
            }
        }
        // Save needs at least one status and no profile block, but not isDirty, so an unchanged
        // sheet can still be saved once a status is chosen. A missing business type only blocks
        // Save through profileBlockingSave, not through the dropdown's error flag.
        val saveEnabled = !isSaving &&
            selectedStatuses.value.isNotEmpty() &&
            !profileBlockingSave
        // The status set, brands, deals and note are read and passed to onSave before onDismiss
        // runs. A null profile is sent as an empty string. Brands and deals are passed even when
        // their pickers are hidden, with showExtendedFields telling the receiver whether they
        // apply.
        Button(
            onClick = {
                onSave(
                    profile.orEmpty(),
                    selectedStatuses.value,
                    showExtendedFields,
                    selectedBrands.value,
                    selectedDeals.value,
                    note.value,
                )
                onDismiss()
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = saveEnabled,
            shape = RoundedCornerShape(12.dp),
        ) {
            Text("Save")
        }
    }
}

/**
 * Returns a new set instead of changing the old one, so assigning it to the MutableState always
 * gives a new value. For example, {called} toggled with "x" gives {called, x}, and toggling "x"
 * again gives {called}.
 */
private fun Set<String>.toggleStatus(value: String): Set<String> =
    if (value in this) this - value else this + value
