package com.talterel.nexora20.ui.screens

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/** Season re-assignment dialog. */
@Composable
private fun SeasonFixDialog(
    bandIds: List<Long>,
    cis: List<UnassignedCi>,
    onSave: (UnassignedCi, String, String, (Boolean) -> Unit) -> Unit,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var pickedSeason = remember { mutableStateMapOf<String, String>() }
    var pickedCategory = remember { mutableStateMapOf<String, String>() }
    var typing = remember { mutableStateMapOf<String, String>() }
    var saving = remember { mutableStateMapOf<String, Boolean>() }
    var saved = remember { mutableStateMapOf<String, Boolean>() }
    var opening = remember { mutableStateMapOf<String, Boolean>() }
    // An item counts as remaining only while it is neither saved nor mid-save. The key joins band
    // id and class activity id, so each activity under a band keeps its own picks and flags.
    val remaining = cis.count { ci ->
        val k = "${ci.band.id}|${ci.classActivity.id}"
        saved[k] != true && saving[k] != true
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text(if (remaining == 0) "Done" else "Close") } },
        title = { Text("Fix a season") },
        text = {
            Column(modifier = Modifier.fillMaxWidth()) {
                Text("Re-save past plans under the right season - it files that season and keeps it there.", style = MaterialTheme.typography.bodySmall)
                Spacer(Modifier.height(8.dp))
                if (remaining == 0) {
                    Text("Done", style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.primary)
                } else {
                    cis.forEach { ci ->
                        val key = "${ci.band.id}|${ci.classActivity.id}"
                        // A card disappears as soon as its save starts. It comes back with the
                        // same picks if the callback reports failure, because saving[key] is set
                        // back to false.
                        if (saved[key] == true || saving[key] == true) return@forEach
                        // A chosen chip wins. Otherwise the guess is recomputed on every
                        // recomposition.
                        val season = pickedSeason[key] ?: seasonGuess(ci)
                        val catList = categoryChoices(ci.classActivity)
                        // Until a category chip is tapped, the first entry of categoryChoices is
                        // what gets saved.
                        val category = pickedCategory[key] ?: catList.first()
                        CollapsibleCard(modifier = Modifier.padding(vertical = 5.dp)) {
                            Text("${ci.band.name} - ${ci.classActivity.type}", style = MaterialTheme.typography.titleSmall)
                            Text(ci.classActivity.sessionLabel, style = MaterialTheme.typography.bodySmall)
                            Spacer(Modifier.height(6.dp))
                            val choices = seasonChoiceList(ci, season)
                            FlowRow(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                choices.forEach { s ->
                                    FilterChip(
                                        selected = s == season,
                                        onClick = { pickedSeason[key] = s; typing.remove(key) },
                                        label = { Text(s) }
                                    )
                                }
                                // A season outside the offered choices still shows as the selected chip.
                                if (season.isNotBlank() && season !in choices) {
                                    // This chip only reflects a season that was typed or guessed
                                    // but is not offered as a choice, so tapping it does nothing.
                                    FilterChip(selected = true, onClick = {}, label = { Text(season) })
                                }
                                FilterChip(
                                    selected = typing.containsKey(key),
                                    onClick = { typing[key] = "" },
                                    label = { Text("Type another…") }
                                )
                            }
                            if (typing.containsKey(key)) {
                                androidx.compose.material3.OutlinedTextField(
                                    value = typing[key] ?: "", onValueChange = { value -> typing[key] = value.uppercase().take(8) },
                                    label = { Text("Season (e.g. K30S1 or K31)") }, singleLine = true,
                                    trailingIcon = {
                                        TextButton(onClick = {
                                            val s = canonicalSeason(typing[key] ?: "")
                                            if (s != null) pickedSeason[key] = s
                                            typing.remove(key)
                                        }) { Text("Use") }
                                    }
                                )
                            }
                            FlowRow(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                catList.forEach { c ->
                                    FilterChip(
                                        selected = c.equals(category, ignoreCase = true),
                                        onClick = { pickedCategory[key] = c },
                                        label = { Text(c) }
                                    )
                                }
                            }
                            Spacer(Modifier.height(8.dp))
                            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                OutlinedButton(
                                    onClick = { opening[key] = true; scope.launch { openCiFile(context, ci.band.id, opening, key) } },
                                    enabled = opening[key] != true, modifier = Modifier.weight(1f)
                                ) { Text(if (opening[key] == true) "Opening…" else "📄  View CI file") }
                                Button(onClick = {
                                    saving[key] = true
                                    onSave(ci, season, category) { ok ->
                                        saving[key] = false
                                        if (ok) {
                                            saved[key] = true
                                        } else {
                                            Toast.makeText(context, "Could not save. Try again.", Toast.LENGTH_SHORT).show()
                                        }
                                    }
                                }, enabled = saving[key] != true, modifier = Modifier.weight(1f)) {
                                    Text(if (saving[key] == true) "Saving…" else "Save as $season · $category")
                                }
                            }
                        }
                    }
                    if (remaining > 0) Text("$remaining to go", style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    )
}

private fun seasonChoiceList(ci: UnassignedCi, guess: String): List<String> {
    // Keeps only non-blank entries found in KNOWN_SEASONS and drops repeats. For example, if the
    // guess and the clip season are both "K30S1", one chip shows. A guess not in KNOWN_SEASONS is
    // left out here and shown by the extra chip instead.
    return listOf(guess, clipSeason(ci)).filter { it.isNotBlank() && it in KNOWN_SEASONS }.distinct()
}
