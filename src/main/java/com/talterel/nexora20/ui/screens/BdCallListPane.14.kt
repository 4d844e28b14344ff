package com.talterel.nexora20.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.util.Locale

@Composable
fun CallListCatalogDropdown(
    label: String,
    options: List<String>,
    selected: Set<String>,
    onSelectedChange: (Set<String>) -> Unit,
    onAddItem: (String, (Boolean, List<String>?) -> Unit) -> Unit,
    dialogTitle: String,
    dialogFieldLabel: String,
    requiredError: String,
    saveError: String,
    modifier: Modifier = Modifier,
    isSaving: Boolean = false
) {
    // This is seeded from options on first composition only, so later options values do not
    // replace it and names added here persist.
    var localOptions by remember { mutableStateOf(options) }
    var menuOpen by remember { mutableStateOf(false) }
    var showAddDialog by remember { mutableStateOf(false) }
    var newName by remember { mutableStateOf("") }
    var addError by remember { mutableStateOf<String?>(null) }

    // Removes the entry matching case-insensitively, otherwise adds the name.
    fun toggle(name: String) {
        // Removes the stored spelling, which may differ in case from the option clicked.
        val existing = selected.firstOrNull { it.equals(name, ignoreCase = true) }
        onSelectedChange(if (existing != null) selected - existing else selected + name)
    }

    Column(modifier = modifier.fillMaxWidth()) {
        // The field only displays the selection and ignores typing. It is empty when nothing is
        // selected.
        OutlinedTextField(
            value = selected.joinToString(", "),
            onValueChange = {},
            readOnly = true,
            enabled = !isSaving,
            modifier = Modifier.fillMaxWidth(),
            label = { Text(label) },
            trailingIcon = {
                TextButton(onClick = { menuOpen = true }, enabled = !isSaving) {
                    Text("Choose", maxLines = 1)
                }
            },
            singleLine = false
        )
        DropdownMenu(
            expanded = menuOpen,
            onDismissRequest = { menuOpen = false }
        ) {
            // Clicking an option does not close the menu, so several can be toggled in one visit.
            localOptions.forEach { opt ->
                DropdownMenuItem(
                    text = { Text(opt) },
                    onClick = { toggle(opt) }
                )
            }
            HorizontalDivider()
            // The menu closes and old input is cleared before the dialog opens.
            DropdownMenuItem(
                text = { Text("Add new...", fontWeight = FontWeight.SemiBold) },
                onClick = {
                    menuOpen = false
                    newName = ""
                    addError = null
                    showAddDialog = true
                },
                enabled = !isSaving
            )
        }
    }

    if (showAddDialog) {
        // Dismiss and Cancel do nothing while isSaving, so the dialog cannot close during a save.
        AlertDialog(
            onDismissRequest = {
                if (!isSaving) {
                    showAddDialog = false
                    addError = null
                }
            },
            title = { Text(dialogTitle) },
            text = {
                Column(
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // Editing the name clears any earlier error.
                    OutlinedTextField(
                        value = newName,
                        onValueChange = {
                            newName = it
                            addError = null
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !isSaving,
                        label = { Text(dialogFieldLabel) },
                        singleLine = true
                    )
                    if (addError != null) {
                        Text(
                            addError!!,
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = onClick@{
                        // Collapse runs of whitespace so names compare consistently.
                        val clean = newName.trim().replace(Regex("\\s+"), " ")
                        // Whitespace-only input is empty after trimming, so it shows
                        // requiredError.
                        if (clean.isEmpty()) {
                            addError = requiredError
                            return@onClick
                        }
                        // A case-insensitive match reuses the stored spelling and skips onAddItem,
                        // so nothing is saved twice.
                        val existing = localOptions.firstOrNull { it.equals(clean, ignoreCase = true) }
                        if (existing != null) {
                            onSelectedChange(selected + existing)
                            showAddDialog = false
                            newName = ""
                            addError = null
                            return@onClick
                        }
                        // The callback may run later. On failure the dialog stays open with
                        // saveError, and a null list counts as empty.
                        onAddItem(clean) { ok, items ->
                            if (ok) {
                                val refreshed = items ?: emptyList()
                                // Refreshed items come first, so distinctBy keeps their spelling
                                // over the typed name and older local entries. Example: items
                                // ["Alpha"], clean "alpha", local ["beta"] gives ["Alpha",
                                // "beta"], sorted ignoring case.
                                localOptions = (refreshed + clean + localOptions)
                                    .distinctBy { it.lowercase(Locale.ROOT) }
                                    .sortedBy { it.lowercase(Locale.ROOT) }
                                // Selects the spelling that survived the merge, so the selection
                                // matches the listed entry.
                                val match = localOptions.firstOrNull { it.equals(clean, ignoreCase = true) }
                                    ?: clean
                                onSelectedChange(selected + match)
                                showAddDialog = false
                                newName = ""
                                addError = null
                            } else {
                                addError = saveError
                            }
                        }
                    },
                    enabled = !isSaving
                ) {
                    Text(if (isSaving) "Saving..." else "Add")
                }
            },
            dismissButton = {
                TextButton(onClick = {
                    if (!isSaving) {
                        showAddDialog = false
                        addError = null
                    }
                }) {
                    Text("Cancel")
                }
            }
        )
    }
}
