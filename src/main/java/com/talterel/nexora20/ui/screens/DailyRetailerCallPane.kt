package com.talterel.nexora20.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.AssistChip
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import com.talterel.nexora20.data.model.DailyCallArchiveDayData
import com.talterel.nexora20.data.model.DailyCallArchiveTree
import com.talterel.nexora20.data.model.DailyRetailerCallItem
import com.talterel.nexora20.data.model.DailyRetailerQa
import com.talterel.nexora20.ui.theme.NxSurfaceCard
import com.talterel.nexora20.ui.util.AlertDialog

// The outcomes a daily call can be closed with; each one takes the retailer off today's queue.
private val DailyCallOutcomes = listOf(
    "called" to "Called",
    "follow_up" to "Follow up",
    "no_answer" to "No answer",
    "not_interested" to "Not interested",
    "wrong_number" to "Wrong number",
)

/**
 * Call list → "Call with Retailer (today)": today's queue of retailers to call, each with dial,
 * its question-and-answer notes (drafts kept by the caller in [qaDraftById]) and the outcome that
 * closes it; and the archive of earlier days (year → month → day → that day's calls).
 */
@Composable
fun DailyRetailerCallPane(
    queue: List<DailyRetailerCallItem>,
    questionRefs: List<String>,
    archive: DailyCallArchiveTree?,
    archiveDay: DailyCallArchiveDayData?,
    qaDraftById: SnapshotStateMap<Long, List<DailyRetailerQa>>,
    isLoading: Boolean,
    isSaving: Boolean,
    onRefreshQueue: () -> Unit,
    onSaveStatus: (Long, String, List<DailyRetailerQa>, (Boolean) -> Unit) -> Unit,
    onSaveAnswers: (Long, List<DailyRetailerQa>, (Boolean) -> Unit) -> Unit,
    onLoadArchive: () -> Unit,
    onPickArchiveDay: (String) -> Unit,
    onClearArchiveDay: () -> Unit,
) {
    val ctx = LocalContext.current
    val scheme = MaterialTheme.colorScheme
    var showArchive by remember { mutableStateOf(false) }
    var qaFor by remember { mutableStateOf<DailyRetailerCallItem?>(null) }

    Column(Modifier.fillMaxSize()) {
        if (isLoading || isSaving) LinearProgressIndicator(Modifier.fillMaxWidth())
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(
                if (showArchive) "Earlier calls" else "To call today (${queue.size})",
                Modifier.weight(1f),
                fontWeight = FontWeight.SemiBold,
            )
            if (!showArchive) TextButton(onClick = onRefreshQueue, enabled = !isLoading) { Text("Refresh") }
            TextButton(onClick = {
                showArchive = !showArchive
                if (showArchive) onLoadArchive() else onClearArchiveDay()
            }) { Text(if (showArchive) "Today" else "Archive") }
        }
        if (showArchive) {
            DailyCallArchive(archive, archiveDay, isLoading, onPickArchiveDay, onClearArchiveDay)
            return@Column
        }
        if (queue.isEmpty()) {
            Text(
                if (isLoading) "Loading…" else "No retailer left to call today.",
                Modifier.padding(16.dp),
                color = scheme.onSurface.copy(alpha = 0.6f),
            )
            return@Column
        }
        LazyColumn(
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            items(queue, key = { it.id ?: it.hashCode().toLong() }) { item ->
                val id = item.id ?: return@items
                val draft = qaDraftById[id] ?: item.qa.orEmpty()
                NxSurfaceCard {
                    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text(item.firmName ?: "Retailer #${item.retailerId ?: id}", fontWeight = FontWeight.SemiBold)
                                val who = listOf(item.contactName.orEmpty(), item.phone.orEmpty()).filter { it.isNotBlank() }.joinToString(" · ")
                                if (who.isNotBlank()) Text(who, style = MaterialTheme.typography.bodySmall)
                            }
                            if (!item.phone.isNullOrBlank()) {
                                IconButton(onClick = {
                                    runCatching { ctx.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:${item.phone}"))) }
                                }) { Icon(Icons.Default.Phone, contentDescription = "Call", tint = scheme.primary) }
                            }
                        }
                        val where = listOf(item.address.orEmpty(), item.location.orEmpty(), item.awdName?.let { "AWD $it" }.orEmpty())
                            .filter { it.isNotBlank() }.joinToString(" · ")
                        if (where.isNotBlank()) {
                            Text(where, style = MaterialTheme.typography.bodySmall, color = scheme.onSurface.copy(alpha = 0.65f))
                        }
                        item.retailerStatus?.takeIf { it.isNotBlank() }?.let {
                            Text(it, style = MaterialTheme.typography.labelSmall, color = scheme.primary)
                        }
                        draft.forEach { qa ->
                            Text("${qa.question.orEmpty()}: ${qa.answer.orEmpty()}", style = MaterialTheme.typography.bodySmall)
                        }
                        OutlinedButton(onClick = { qaFor = item }, enabled = !isSaving) {
                            Text(if (draft.isEmpty()) "Add notes (Q & A)" else "Edit notes (${draft.size})")
                        }
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            DailyCallOutcomes.forEach { (key, label) ->
                                AssistChip(
                                    enabled = !isSaving,
                                    onClick = { onSaveStatus(id, key, draft) { ok -> if (ok) qaDraftById.remove(id) } },
                                    label = { Text(label) },
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    qaFor?.let { item ->
        val id = item.id ?: return@let
        val nextId = remember(item) { mutableStateOf(1L) }
        val rows = remember(item) { mutableStateListOf<FreeQaRow>().apply { addAll(FreeQaRows.seed(qaDraftById[id] ?: item.qa.orEmpty(), nextId)) } }
        val focusRowId = remember(item) { mutableStateOf<Long?>(null) }
        val listState = rememberLazyListState()
        val scope = rememberCoroutineScope()
        val onDraftChange: (List<DailyRetailerQa>) -> Unit = remember(item) { { qaDraftById[id] = it } }
        val fieldColors = OutlinedTextFieldDefaults.colors()
        AlertDialog(
            onDismissRequest = { qaFor = null },
            properties = DialogProperties(dismissOnClickOutside = false),
            title = { Text(item.firmName ?: "Notes") },
            text = {
                Column {
                    val unused = questionRefs.filter { q -> rows.none { it.question.equals(q, ignoreCase = true) } }
                    if (unused.isNotEmpty()) {
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            unused.forEach { q ->
                                FilterChip(
                                    selected = false,
                                    onClick = {
                                        val blank = rows.indexOfLast { it.question.isBlank() && it.answer.isBlank() }
                                        if (blank >= 0) rows[blank] = rows[blank].copy(question = q) else rows.add(FreeQaRow(nextId.value++, q))
                                        rows.add(FreeQaRow(nextId.value++))
                                        onDraftChange(FreeQaRows.toDraft(rows))
                                    },
                                    label = { Text(q, style = MaterialTheme.typography.labelSmall) },
                                )
                            }
                        }
                    }
                    LazyColumn(Modifier.heightIn(max = 420.dp), state = listState) {
                        itemsIndexed(rows, key = { _, r -> r.localId }) { index, row ->
                            FreeQaRowContent(
                                row = row,
                                focusRowId = focusRowId,
                                scope = scope,
                                listState = listState,
                                rows = rows,
                                index = index,
                                onDraftChange = onDraftChange,
                                nextId = nextId,
                                fieldColors = fieldColors,
                                scheme = scheme,
                            )
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(
                    enabled = !isSaving,
                    onClick = { onSaveAnswers(id, FreeQaRows.toDraft(rows)) { ok -> if (ok) qaFor = null } },
                ) { Text("Save") }
            },
            dismissButton = { TextButton(onClick = { qaFor = null }) { Text("Close") } },
        )
    }
}

@Composable
private fun DailyCallArchive(
    archive: DailyCallArchiveTree?,
    day: DailyCallArchiveDayData?,
    isLoading: Boolean,
    onPickDay: (String) -> Unit,
    onClearDay: () -> Unit,
) {
    val scheme = MaterialTheme.colorScheme
    if (day != null) {
        Column(Modifier.fillMaxSize()) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("${day.date.orEmpty()} · ${day.count ?: day.items.orEmpty().size} calls", Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                TextButton(onClick = onClearDay) { Text("Back") }
            }
            LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                items(day.items.orEmpty()) { item ->
                    NxSurfaceCard {
                        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                            Row {
                                Text(item.firmName ?: "Retailer", Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                                Text(
                                    DailyCallOutcomes.firstOrNull { it.first == item.status }?.second ?: item.status.orEmpty(),
                                    style = MaterialTheme.typography.labelSmall,
                                    color = scheme.primary,
                                )
                            }
                            item.phone?.takeIf { it.isNotBlank() }?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                            item.qa.orEmpty().forEach { qa ->
                                Text("${qa.question.orEmpty()}: ${qa.answer.orEmpty()}", style = MaterialTheme.typography.bodySmall)
                            }
                        }
                    }
                }
            }
        }
        return
    }
    val years = archive?.years.orEmpty()
    if (years.isEmpty()) {
        Text(
            if (isLoading || archive == null) "Loading…" else "No earlier calls yet.",
            Modifier.padding(16.dp),
            color = scheme.onSurface.copy(alpha = 0.6f),
        )
        return
    }
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        years.forEach { y ->
            item { Text("${y.year ?: ""}", fontWeight = FontWeight.Bold, color = scheme.primary) }
            items(y.months.orEmpty()) { m ->
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(m.label ?: "${m.month ?: ""}/${m.year ?: y.year ?: ""}", fontWeight = FontWeight.SemiBold)
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        m.days.orEmpty().forEach { d ->
                            val date = d.date ?: return@forEach
                            AssistChip(onClick = { onPickDay(date) }, label = { Text("${date.takeLast(2)} · ${d.count ?: 0}") })
                        }
                    }
                }
            }
        }
    }
}
