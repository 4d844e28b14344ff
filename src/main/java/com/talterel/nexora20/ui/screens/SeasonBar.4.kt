package com.talterel.nexora20.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

// This part shows the season and category section of the season fix card:
// the distributor and invoice details, the tracking fix button, the saved
// or suggested season line, and the season and category pickers with save.
// Members used here but declared elsewhere in the class:
//   startTrackingFix(opening: SnapshotStateMap<String, Boolean>, key: String, scope: CoroutineScope, context: Context, trackingId: Long)
//   RowScope.fixButtonLabel(opening: SnapshotStateMap<String, Boolean>, key: String)
//   FlowRowScope.seasonChoices(choices: List<String>, season: String, typing: SnapshotStateMap<String, String>, key: String, pickedSeason: SnapshotStateMap<String, String>)
//   typedSeasonChanged(typing: SnapshotStateMap<String, String>, key: String, text: String)
//   applyTypedSeason(text: String, typing: SnapshotStateMap<String, String>, key: String, pickedSeason: SnapshotStateMap<String, String>)
//   FlowRowScope.categoryChoices(categories: List<String>, category: String, key: String, pickedCategory: SnapshotStateMap<String, String>)
//   saveSeason(saving: SnapshotStateMap<String, Boolean>, key: String, onSave: (String, UnassignedCi, String, String) -> Unit, ci: UnassignedCi, season: String, category: String, saved: SnapshotStateMap<String, Boolean>, context: Context)
//   RowScope.saveLabel(saving: SnapshotStateMap<String, Boolean>, key: String, season: String, category: String)
@Composable
private fun ColumnScope.SeasonCardContents(
    ci: UnassignedCi,
    saved: SnapshotStateMap<String, Boolean>,
    key: String,
    season: String,
    category: String,
    scheme: ColorScheme,
    typing: SnapshotStateMap<String, String>,
    saving: SnapshotStateMap<String, Boolean>,
    onSave: (String, UnassignedCi, String, String) -> Unit,
    context: Context,
    opening: SnapshotStateMap<String, Boolean>,
    scope: CoroutineScope,
    choices: List<String>,
    pickedSeason: SnapshotStateMap<String, String>,
    categories: List<String>,
    pickedCategory: SnapshotStateMap<String, String>,
) {
    // Every state map here is indexed by key, so each card keeps its own fixing, typing, picked
    // and saving state.
    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.Top) {
            // weight(1f) gives the left column the remaining width, so the gross amount stays on
            // the right edge even with long names.
            Column(Modifier.weight(1f)) {
                Text(ci.distributorName, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
                // listOfNotNull drops a null invoice date, so no dangling separator is left and
                // the line reads just "CI" plus the number. take(10) keeps at most the first ten
                // characters of the date, and a shorter string passes through whole.
                Text(
                    listOfNotNull("CI ${ci.invoiceNo}", ci.invoiceDate?.take(10)).joinToString(" · "),
                    style = MaterialTheme.typography.bodySmall, color = scheme.onSurfaceVariant,
                )
                Text("SO ${ci.soNumber}", style = MaterialTheme.typography.bodySmall, color = scheme.onSurfaceVariant)
            }
            Text(shortMoney(ci.gross), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
        }

        // CIs that carry a tracking number get a button that starts a fix from it;
        // it stays disabled while that fix is running.
        ci.trackingId?.let { tid ->
            val fixing = opening[key] == true
            OutlinedButton(
                onClick = { startTrackingFix(opening, key, scope, context, tid) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !fixing,
                shape = RoundedCornerShape(12.dp),
            ) { fixButtonLabel(opening, key) }
        }

        // This part shows existing classification and suggested starting values
        if (saved[key] == true) {
            // Once saved[key] is true, the pickers and save button are hidden. This line shows the
            // season and category passed in, not values read back from ci.
            Text("✓ Saved as $season · $category", color = scheme.primary, fontWeight = FontWeight.SemiBold)
        } else {
            // The hint appears only for a non-blank suggested season. A null suggested category
            // shows as "—".
            if (!ci.suggestedSeason.isNullOrBlank()) {
                Text(
                    "Suggested: ${canonicalSeason(ci.suggestedSeason)} · ${ci.suggestedCategory ?: "—"} (from the nearest SO)",
                    style = MaterialTheme.typography.labelSmall, color = scheme.onSurfaceVariant,
                )
            }

            Text("Season", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelMedium)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                seasonChoices(choices, season, typing, key, pickedSeason)
            }
            // The field shows only while typing holds an entry for this key. An empty draft still
            // shows it, with Use disabled until the text is not blank.
            typing[key]?.let { draft ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(
                        value = draft,
                        onValueChange = { typedSeasonChanged(typing, key, it) },
                        modifier = Modifier.weight(1f),
                        placeholder = { Text("Type a season") },
                        singleLine = true,
                    )
                    Spacer(Modifier.width(8.dp))
                    TextButton(onClick = { applyTypedSeason(draft, typing, key, pickedSeason) }, enabled = draft.isNotBlank()) { Text("Use") }
                }
            }

            Text("Category", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelMedium)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                categoryChoices(categories, category, key, pickedCategory)
            }

            // Saving is blocked while the season is blank or a save for this key is already
            // running in saving, which stops double submits. The category is not checked here, so
            // a blank one can be saved.
            Button(
                onClick = { saveSeason(saving, key, onSave, ci, season, category, saved, context) },
                modifier = Modifier.fillMaxWidth(),
                enabled = season.isNotBlank() && saving[key] != true,
                shape = RoundedCornerShape(12.dp),
            ) { saveLabel(saving, key, season, category) }
        }
    }
}
