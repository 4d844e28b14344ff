package com.talterel.nexora20.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.input.nestedscroll.nestedScroll

import com.talterel.nexora20.data.model.AmUploadPrompt
import com.talterel.nexora20.data.model.ArticleMasterUploadConflict
import com.talterel.nexora20.ui.util.AlertDialog
import com.talterel.nexora20.ui.util.MenuScrollStop

private val AmSeasonPresets = listOf("SS-25", "AW-25", "SS-26", "AW-26", "SS-27", "AW-27")
private val AmForceCategories = listOf("Bed", "Bath", "TOB", "Pillow")

@Composable
fun AmUploadPromptHost(
    prompt: AmUploadPrompt?,
    isUploading: Boolean,
    onConfirmCategory: (String, String?) -> Unit,
    onApplyConflicts: (Map<String, String>) -> Unit,
    onCancel: () -> Unit,
) {
    // A null prompt draws nothing. While an upload runs, every control in both dialogs is
    // disabled.
    when (prompt) {
        is AmUploadPrompt.ConfirmCategorySeason -> AmCategorySeasonDialog(
            prompt = prompt,
            enabled = !isUploading,
            onConfirm = onConfirmCategory,
            onCancel = onCancel,
        )
        is AmUploadPrompt.ResolveConflicts -> AmConflictResolveDialog(
            prompt = prompt,
            enabled = !isUploading,
            onApply = onApplyConflicts,
            onCancel = onCancel,
        )
        null -> {}
    }
}

@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
private fun AmCategorySeasonDialog(
    prompt: AmUploadPrompt.ConfirmCategorySeason,
    enabled: Boolean,
    onConfirm: (String, String?) -> Unit,
    onCancel: () -> Unit,
) {
    val suggested = prompt.suggestedSeasonTag.orEmpty()
    val suggestedInList = suggested in AmSeasonPresets
    // A suggested tag found in the presets goes to the dropdown. Any other value goes to the
    // custom field. A null suggestion leaves both empty, and a new suggestion resets both.
    var seasonDropdown by remember(suggested) {
        mutableStateOf(if (suggestedInList) suggested else "")
    }
    var seasonManual by remember(suggested) {
        mutableStateOf(if (!suggestedInList) suggested else "")
    }
    var seasonMenuOpen by remember { mutableStateOf(false) }

    // A typed season wins over the dropdown; it is normalised to upper case with single dashes.
    fun pickedSeason(): String? {
        val t = seasonManual.trim()
        if (t.isNotEmpty()) {
            // Runs of whitespace become dashes first, then repeated dashes collapse to one. For
            // example, "aw - 25" becomes "AW---25" and then "AW-25".
            return t.uppercase().replace(Regex("\\s+"), "-").replace(Regex("-{2,}"), "-")
        }
        // With no typed season, the dropdown value is used. "— none —" stores an empty string,
        // which is reported as null.
        return seasonDropdown.trim().ifEmpty { null }
    }

    // The confirm slot is empty because the actions sit inside the body. Outside taps only dismiss
    // while no upload is running.
    AlertDialog(
        onDismissRequest = { if (enabled) onCancel() },
        confirmButton = {},
        dismissButton = {
            TextButton(onClick = onCancel, enabled = enabled) { Text("Cancel") }
        },
        title = { Text("Confirm category & season") },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    "Suggested: ${prompt.detectedCategory} · ${prompt.articleCount} rows · ${prompt.breakdownText}",
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.65f),
                    style = MaterialTheme.typography.bodySmall,
                )
                Text("Season", style = MaterialTheme.typography.labelMedium)
                ExposedDropdownMenuBox(
                    expanded = seasonMenuOpen,
                    onExpandedChange = { if (enabled) seasonMenuOpen = it },
                    modifier = Modifier.nestedScroll(MenuScrollStop),
                ) {
                    OutlinedTextField(
                        value = seasonDropdown.ifBlank { "— none —" },
                        onValueChange = {},
                        readOnly = true,
                        modifier = Modifier.fillMaxWidth().menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable),
                        enabled = enabled,
                        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = seasonMenuOpen) },
                    )
                    ExposedDropdownMenu(
                        expanded = seasonMenuOpen,
                        onDismissRequest = { seasonMenuOpen = false },
                        modifier = Modifier.nestedScroll(MenuScrollStop),
                    ) {
                        DropdownMenuItem(text = { Text("— none —") }, onClick = {
                            seasonDropdown = ""
                            seasonMenuOpen = false
                        })
                        for (s in AmSeasonPresets) {
                            // Picking a preset clears the typed season, because pickedSeason would
                            // otherwise prefer the typed text.
                            DropdownMenuItem(text = { Text(s) }, onClick = {
                                seasonDropdown = s
                                seasonManual = ""
                                seasonMenuOpen = false
                            })
                        }
                    }
                }
                OutlinedTextField(
                    value = seasonManual,
                    onValueChange = {
                        seasonManual = it
                        if (it.isNotBlank()) seasonDropdown = ""
                    },
                    label = { Text("Custom season") },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = enabled,
                    singleLine = true,
                )
                // "AUTO" keeps the detected per-row category. The buttons below pass one category
                // for every row. Both use the same picked season.
                Button(
                    onClick = { onConfirm("AUTO", pickedSeason()) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = enabled,
                ) { Text("Apply") }
                Text(
                    "Or force all rows:",
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.55f),
                    style = MaterialTheme.typography.labelSmall,
                )
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    for (cat in AmForceCategories) {
                        OutlinedButton(
                            onClick = { onConfirm(cat, pickedSeason()) },
                            enabled = enabled,
                        ) {
                            Text(cat)
                        }
                    }
                }
            }
        },
    )
}

@Composable
private fun AmConflictResolveDialog(
    prompt: AmUploadPrompt.ResolveConflicts,
    enabled: Boolean,
    onApply: (Map<String, String>) -> Unit,
    onCancel: () -> Unit,
) {
    val conflicts = prompt.conflicts
    // Decisions are tied to this conflicts list. A new list starts with an empty map, so no choice
    // carries over to a different set of conflicts.
    val resolutions = remember(conflicts) { mutableStateMapOf<String, String>() }

    // Duplicate keys keep only the first conflict, because the same string keys the decision map
    // and the LazyColumn items, and a repeated item key would fail at runtime. A numeric index and
    // a "row-N" fallback can never produce the same string.
    val unique = remember(conflicts) {
        val seen = mutableSetOf<String>()
        conflicts.mapIndexedNotNull { idx, c ->
            val k = conflictKey(c, idx)
            if (seen.add(k)) c to idx else null
        }
    }

    // A key counts as pending while it has no decision or a blank one, so resolved plus pending
    // always equals unique.size.
    val pending = unique.count { (c, idx) ->
        val d = resolutions[conflictKey(c, idx)]
        d.isNullOrBlank()
    }
    val resolved = unique.size - pending

    // Unresolved conflicts are listed first.
    val ordered = unique.sortedWith(compareBy(
        { resolutions[conflictKey(it.first, it.second)]?.isNotBlank() == true },
    ))

    Dialog(
        onDismissRequest = { if (enabled) onCancel() },
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp)
                .heightIn(max = 640.dp),
            shape = RoundedCornerShape(16.dp),
            tonalElevation = 6.dp,
        ) {
            Column(
                Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    "Seasonal price revision — review",
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleMedium,
                )
                Text(
                    prompt.message,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.65f),
                    style = MaterialTheme.typography.bodySmall,
                )
                // For example, with counts 2, 1, 4 and 0 the line reads "2 resolved · 1 remaining
                // · 4 already added". Zero counts are left out.
                val statusLine = buildString {
                    append("$resolved resolved · $pending remaining")
                    if (prompt.alreadyCreated > 0) append(" · ${prompt.alreadyCreated} already added")
                    if (prompt.alreadyUpdated > 0) append(" · ${prompt.alreadyUpdated} updated")
                }
                Text(
                    statusLine,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.55f),
                    style = MaterialTheme.typography.labelSmall,
                )

                LazyColumn(
                    modifier = Modifier
                        .heightIn(max = 420.dp)
                        .fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Cards reorder as decisions are made. Keying by conflictKey keeps each card's
                    // state with its conflict rather than with its position.
                    itemsIndexed(ordered, key = { _, pair -> conflictKey(pair.first, pair.second) }) { _, pair ->
                        val (c, idx) = pair
                        val key = conflictKey(c, idx)
                        AmConflictCard(
                            conflict = c,
                            resolution = resolutions[key],
                            enabled = enabled,
                            onResolve = { d -> resolutions[key] = d },
                        )
                    }
                }

                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    OutlinedButton(
                        onClick = {
                            unique.forEach { (c, i) ->
                                val key = conflictKey(c, i)
                                // Only undecided conflicts get the bulk value. Choices made on
                                // individual cards are kept.
                                if (resolutions[key].isNullOrBlank()) resolutions[key] = "replace"
                            }
                        },
                        modifier = Modifier.weight(1f),
                        enabled = enabled && pending > 0,
                    ) { Text("Replace all") }
                    OutlinedButton(
                        onClick = {
                            unique.forEach { (c, i) ->
                                val key = conflictKey(c, i)
                                // Like Replace all, this leaves existing per-card decisions alone.
                                if (resolutions[key].isNullOrBlank()) resolutions[key] = "skip"
                            }
                        },
                        modifier = Modifier.weight(1f),
                        enabled = enabled && pending > 0,
                    ) { Text("Skip all") }
                }

                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    TextButton(onClick = onCancel, enabled = enabled) { Text("Cancel") }
                    Row(
                        Modifier.weight(1f),
                        horizontalArrangement = Arrangement.End,
                        verticalAlignment = Alignment.Top,
                    ) {
                        // The map is copied when handed over, so later edits to the state map do
                        // not reach the caller. The button stays disabled until every unique
                        // conflict has a decision.
                        Button(
                            onClick = { if (pending == 0) onApply(resolutions.toMap()) },
                            enabled = enabled && pending == 0,
                        ) {
                            Text(
                                if (pending == 0) "Apply decisions & finish"
                                else "Resolve $pending more",
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun AmConflictCard(
    conflict: ArticleMasterUploadConflict,
    resolution: String?,
    enabled: Boolean,
    onResolve: (String) -> Unit,
) {
    val scheme = MaterialTheme.colorScheme
    Surface(
        shape = RoundedCornerShape(12.dp),
        color = if (resolution != null) scheme.primary.copy(alpha = 0.06f) else scheme.surface,
        border = BorderStroke(1.dp, scheme.outline.copy(alpha = 0.25f)),
    ) {
        Column(
            Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            val ident = listOfNotNull(
                conflict.brand,
                conflict.size,
                conflict.category,
            ).joinToString(" · ")
            // When brand, size and category are all null, the upload item key is shown, or "Item"
            // if that is null too.
            Text(ident.ifBlank { conflict.uploadItemKey ?: "Item" }, fontWeight = FontWeight.SemiBold)

            conflict.issueSummary?.takeIf { it.isNotBlank() }?.let { summary ->
                Text(
                    summary,
                    color = scheme.onSurface.copy(alpha = 0.65f),
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            // Only mismatched fields are listed, capped at three. A null field or value prints as
            // "?" or "—".
            val priceLine = conflict.priceComparisons
                ?.filter { it.status == "mismatch" }
                ?.take(3)
                ?.joinToString(" · ") { pc ->
                    "${pc.field ?: "?"} ${pc.existingValue ?: "—"} → ${pc.uploadValue ?: "—"}"
                }
            if (!priceLine.isNullOrBlank()) {
                Text(
                    priceLine,
                    color = scheme.onSurface.copy(alpha = 0.55f),
                    style = MaterialTheme.typography.labelSmall,
                )
            }

            if (resolution != null) {
                // Underscores are shown as spaces, so "create_new" reads "create new".
                Text(
                    "Chosen: ${resolution.replace('_', ' ')}",
                    color = scheme.primary,
                    style = MaterialTheme.typography.labelMedium,
                )
            }

            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                OutlinedButton(
                    onClick = { onResolve("replace") },
                    modifier = Modifier.weight(1f),
                    enabled = enabled,
                ) { Text("Replace") }
                // canCreateNew is nullable, so null hides this option the same way false does.
                if (conflict.canCreateNew == true) {
                    OutlinedButton(
                        onClick = { onResolve("create_new") },
                        modifier = Modifier.weight(1f),
                        enabled = enabled,
                    ) { Text("Create new") }
                }
                OutlinedButton(
                    onClick = { onResolve("skip") },
                    modifier = Modifier.weight(1f),
                    enabled = enabled,
                ) { Text("Skip") }
            }
        }
    }
}

// Falls back to the position in the conflict list when the row has no upload index.
private fun conflictKey(conflict: ArticleMasterUploadConflict, arrayIdx: Int): String =
    conflict.uploadIndex?.toString() ?: "row-$arrayIdx"
