package com.talterel.nexora20.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.unit.dp
import com.talterel.nexora20.ui.util.AlertDialog
import com.talterel.nexora20.ui.util.MenuScrollStop
import java.util.Locale

// Catalog picker: merges the options with the current selection into a sorted,
// case-insensitively de-duplicated list, shows a dropdown with an add-new dialog,
// and lists the selected entries as chips.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun CallListCatalogDropdown(
    label: String,
    hint: String,
    fieldLabel: String,
    addNewLabel: String,
    emptyLabel: String,
    dialogTitle: String,
    dialogFieldLabel: String,
    requiredError: String,
    saveError: String,
    options: List<String>,
    selected: Set<String>,
    onSelectedChange: (Set<String>) -> Unit,
    isSaving: Boolean,
    onAddItem: (String, (Boolean, List<String>) -> Unit) -> Unit,
) {
    // Keyed on options only, so a new catalog rebuilds the list, while selection changes do not.
    // Selected names join the list so choices missing from the catalog still show. Trimming drops
    // surrounding spaces, blanks are removed, and case-insensitive de-duplication keeps the first
    // spelling, so a catalog spelling beats a selected one. For example, options ["beta", "Alpha"]
    // and selected {"alpha "} give ["Alpha", "beta"].
    var localOptions by remember(options) {
        androidx.compose.runtime.mutableStateOf(
            (options + selected)
                .map { it.trim() }
                .filter { it.isNotBlank() }
                .distinctBy { it.lowercase(Locale.ROOT) }
                .sortedWith(compareBy { it.lowercase(Locale.ROOT) })
        )
    }
    // Merges the current list back in, so names added through the dialog stay listed after options
    // or selected change, even before the catalog returns them.
    LaunchedEffect(options, selected) {
        val merged = (options + selected + localOptions)
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinctBy { it.lowercase(Locale.ROOT) }
            .sortedWith(compareBy { it.lowercase(Locale.ROOT) })
        localOptions = merged
    }
    var menuOpen by remember { mutableStateOf(false) }
    var showAddDialog by remember { mutableStateOf(false) }
    var newName by remember { mutableStateOf("") }
    var addError by remember { mutableStateOf<String?>(null) }

    if (showAddDialog) {
        AlertDialog(
            onDismissRequest = { if (!isSaving) { showAddDialog = false; addError = null } },
            title = { Text(dialogTitle) },
            text = {
                OutlinedTextField(
                    value = newName,
                    onValueChange = { newName = it; addError = null },
                    label = { Text(dialogFieldLabel) },
                    singleLine = true,
                    enabled = !isSaving,
                )
            },
            confirmButton = {
                Button(
                    enabled = newName.trim().isNotBlank() && !isSaving,
                    onClick = {
                        val name = newName.trim()
                        if (name.isBlank()) { addError = requiredError; return@Button }
                        onAddItem(name) { ok, updated ->
                            if (ok) {
                                // The callback's list replaces the local one as given, without
                                // trimming or sorting, until the next merge.
                                localOptions = updated
                                // Selects the trimmed name, so a new entry starts out selected.
                                onSelectedChange(selected + name)
                                showAddDialog = false
                                newName = ""
                                addError = null
                            } else {
                                // Keeps the dialog open with the typed name so the user can retry.
                                addError = saveError
                            }
                        }
                    },
                ) { Text("Save") }
            },
            dismissButton = {
                TextButton(
                    enabled = !isSaving,
                    onClick = { showAddDialog = false; addError = null },
                ) { Text("Cancel") }
            },
        )
    }

    Text(label, style = MaterialTheme.typography.labelMedium)
    Text(hint, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f))
    ExposedDropdownMenuBox(
        expanded = menuOpen,
        onExpandedChange = { menuOpen = it },
        modifier = Modifier
            .nestedScroll(MenuScrollStop)
            .fillMaxWidth(),
    ) {
        OutlinedTextField(
            value = if (selected.isEmpty()) fieldLabel else "${selected.size} selected",
            onValueChange = {},
            readOnly = true,
            enabled = true,
            singleLine = true,
            label = { Text(fieldLabel) },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = menuOpen) },
            modifier = Modifier.menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable).fillMaxWidth(),
        )
        ExposedDropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
            DropdownMenuItem(
                text = { Text(addNewLabel) },
                onClick = {
                    menuOpen = false
                    newName = ""
                    addError = null
                    showAddDialog = true
                },
            )
            HorizontalDivider()
            if (localOptions.isEmpty()) {
                // A disabled placeholder keeps the menu from opening empty.
                DropdownMenuItem(
                    text = { Text(emptyLabel) },
                    onClick = {},
                    enabled = false,
                )
            } else {
                localOptions.forEach { option ->
                    val isSelected = option in selected
                    DropdownMenuItem(
                        text = { Text(option) },
                        leadingIcon = if (isSelected) {
                            { Icon(Icons.Outlined.CheckCircle, contentDescription = null, tint = MaterialTheme.colorScheme.primary) }
                        } else null,
                        onClick = {
                            onSelectedChange(if (isSelected) selected - option else selected + option)
                        },
                    )
                }
            }
        }
    }
    if (selected.isNotEmpty()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Sorted the same way as the menu, and tapping a chip removes that name from the
            // selection.
            selected.sortedWith(compareBy { it.lowercase(Locale.ROOT) }).forEach { name ->
                FilterChip(
                    selected = true,
                    onClick = { onSelectedChange(selected - name) },
                    label = { Text(name) },
                )
            }
        }
    }
}
