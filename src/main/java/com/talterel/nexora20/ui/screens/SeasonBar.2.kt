package com.talterel.nexora20.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AssistChip
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.talterel.nexora20.NexoraAppGraph
import kotlinx.coroutines.launch

@Composable
fun SeasonBar(
    modifier: Modifier = Modifier,
    onAssigned: () -> Unit = {}
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val tokenManager = remember { NexoraAppGraph.tokenManager(context) }

    // Runs once when the bar enters composition.
    LaunchedEffect(Unit) { SeasonSelection.load(context) }
    val selected by SeasonSelection.selected.collectAsState()

    var seasons by remember { mutableStateOf<List<SeasonInfo>>(emptyList()) }
    var unassigned by remember { mutableStateOf<List<UnassignedCi>>(emptyList()) }
    var showFix by remember { mutableStateOf(false) }
    var reloadKey by remember { mutableStateOf(0) }

    LaunchedEffect(reloadKey) {
        // Without a stored token nothing loads, so the bar stays hidden unless a selection exists;
        // a failed load is swallowed and keeps the previous lists.
        val token = tokenManager.peekAccessToken() ?: return@LaunchedEffect
        runCatching { loadSeasons(token) }.onSuccess { (s, u) ->
            seasons = s
            unassigned = u
        }
    }

    // Nothing worth choosing between: hide the bar entirely
    if (seasons.size <= 1 && unassigned.isEmpty() && selected == null) return

    Column(modifier = modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            FilterChip(
                selected = selected == null,
                onClick = { SeasonSelection.selectAll(context) },
                label = { Text("All") }
            )
            seasons.forEach { s ->
                val label = when {
                    !s.open -> "${s.season} ✓"
                    // Amounts of 1.0 or less count as settled and show as "open" rather than due.
                    s.toCollect > 1.0 -> "${s.season} · ${shortMoney(s.toCollect)} due"
                    else -> "${s.season} · open"
                }
                FilterChip(
                    selected = canonicalSeason(selected) == canonicalSeason(s.season),
                    onClick = { SeasonSelection.selectSeason(context, s) },
                    label = { Text(label) }
                )
            }
            if (unassigned.isNotEmpty()) {
                AssistChip(
                    onClick = { showFix = true },
                    label = { Text("${unassigned.size} unassigned") },
                    leadingIcon = { Icon(Icons.Filled.Warning, contentDescription = null) },
                    colors = AssistChipDefaults.assistChipColors(
                        containerColor = MaterialTheme.colorScheme.errorContainer
                    )
                )
            }
        }
    }
    if (showFix) {
        // With no loaded seasons, the current selection is the only target; with neither, the
        // dialog gets an empty list.
        val assignable = seasons.map { it.season }.ifEmpty { listOfNotNull(selected) }
        SeasonFixDialog(
            unassigned = unassigned,
            seasons = assignable,
            onAssign = { ci, seasonName, note, onResult ->
                scope.launch {
                    // Without a token this returns before onResult is called.
                    val token = tokenManager.peekAccessToken() ?: return@launch
                    val result = runCatching { assignSeason(token, ci, seasonName, note) }
                    // A successful assignment reports null; a failure reports the exception's
                    // message, which may itself be null.
                    onResult(result.exceptionOrNull()?.message)
                    if (result.isSuccess) {
                        // Bumping the key restarts the load effect above, refreshing the chips and
                        // the unassigned count after a successful assignment.
                        reloadKey++
                        onAssigned()
                    }
                }
            },
            onDismiss = { showFix = false }
        )
    }
}
