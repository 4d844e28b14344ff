package com.talterel.nexora20.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.talterel.nexora20.ui.util.menuScrollStop

/**
 * Multi-select catalog dropdown. A read-only [OutlinedTextField] anchor shows the selected items,
 * sorted and comma-joined, and opens a menu with an add-new entry followed by every option
 * (checked when selected). The add-new entry opens a dialog for naming a new option.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ColumnScope.CallListCatalogDropdown(
    fieldLabel: String,
    emptyLabel: String,
    addNewLabel: String,
    options: List<String>,
    selected: Set<String>,
    cardEntityLabel: String,
    onSelectedChange: (Set<String>) -> Unit,
    onAddNew: (String, (String) -> Unit) -> Unit,
) {
    var menuOpen    by remember { mutableStateOf(false) }
    // Keyed on options, so names added here are kept locally and show at once, but are dropped
    // whenever the caller passes a new options list.
    var localOptions by remember(options) { mutableStateOf(options) }
    var newName     by remember { mutableStateOf("") }
    var addError    by remember { mutableStateOf<String?>(null) }
    var showAddDialog by remember { mutableStateOf(false) }

    ExposedDropdownMenuBox(
        expanded = menuOpen,
        onExpandedChange = { open -> menuOpen = open },
        modifier = Modifier.fillMaxWidth()
    ) {
        // An empty selection gives an empty string, so the placeholder shows. The sort is
        // case-sensitive, so "Zed" comes before "abc".
        OutlinedTextField(
            value = selected.sortedBy { it }.joinToString(", "),
            onValueChange = {},
            modifier = Modifier
                .menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable)
                .fillMaxWidth(),
            readOnly = true,
            label = { Text(fieldLabel) },
            placeholder = { Text("Select") },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = menuOpen) },
            shape = RoundedCornerShape(12.dp)
        )
        ExposedDropdownMenu(
            expanded = menuOpen,
            onDismissRequest = { menuOpen = false },
            modifier = Modifier.nestedScroll(menuScrollStop),
        ) {
            // The add entry always comes first, even with no options. It closes the menu and
            // clears the name and error, so each dialog opens blank.
            DropdownMenuItem(
                text = { Text(addNewLabel, color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.SemiBold) },
                onClick = {
                    menuOpen = false
                    newName = ""; addError = null; showAddDialog = true
                }
            )
            if (localOptions.isEmpty()) {
                // This disabled row only fills the empty menu and cannot be picked.
                DropdownMenuItem(
                    enabled = false,
                    text = { Text(emptyLabel, color = MaterialTheme.colorScheme.onSurfaceVariant) },
                    onClick = { }
                )
            } else {
                localOptions.forEach { item ->
                    val isOn = selected.any { it.equals(item, ignoreCase = true) }
                    DropdownMenuItem(
                        text = { Text(item, fontWeight = FontWeight.SemiBold) },
                        trailingIcon = {
                            if (isOn) Icon(Icons.Filled.Check, contentDescription = "Selected", tint = MaterialTheme.colorScheme.primary)
                        },
                        onClick = {
                            // Toggle the item, matching case-insensitively.
                            onSelectedChange(
                                if (selected.any { it.equals(item, ignoreCase = true) })
                                    selected.filterNot { it.equals(item, ignoreCase = true) }.toSet()
                                else selected + item
                            )
                        }
                    )
                }
            }
        }
    }

    if (showAddDialog) {
        // While saving, both buttons are disabled and the confirm label reads "Saving…".
        val isSaving = LocalBdSaving.current
        AlertDialog(
            onDismissRequest = { showAddDialog = false; addError = null },
            title = { Text("Add $cardEntityLabel", fontWeight = FontWeight.Bold) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    OutlinedTextField(
                        value = newName,
                        onValueChange = { newName = it; addError = null },
                        singleLine = true,
                        label = { Text("Name") },
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(12.dp)
                    )
                    // Any edit to the name clears the error, so it shows only until the next
                    // keystroke.
                    addError?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        if (newName.isBlank()) { addError = "Enter a name."; return@TextButton }
                        onAddNew(newName) { added ->
                            localOptions = if (localOptions.any { it.equals(added, true) }) localOptions else localOptions + added
                            // Set + only removes exact duplicates, so this case-insensitive check
                            // keeps a name that is already selected in a different case from being
                            // added twice.
                            if (selected.none { it.equals(added, true) }) onSelectedChange(selected + added)
                            // The dialog closes only when onAddNew calls back, so if that callback
                            // never runs, the dialog stays open with the typed name intact.
                            showAddDialog = false; addError = null
                        }
                    },
                    enabled = !isSaving
                ) { Text(if (isSaving) "Saving…" else "Add") }
            },
            dismissButton = ({
                TextButton(enabled = !isSaving, onClick = { showAddDialog = false; addError = null }) { Text("Cancel") }
            })
        )
    }
}
