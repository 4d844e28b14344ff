package com.talterel.nexora20.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.IosShare
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.talterel.nexora20.data.model.CallListBatch
import com.talterel.nexora20.data.model.CallListRow

/**
 * Shows one batch's rows with state, city, search and status filters. Every filter change calls
 * onFilter with statuses joined by commas, or "" when none is picked.
 */
@Composable
private fun CallListBatchDetail(
    batch: CallListBatch,
    rows: List<CallListRow>,
    total: Int,
    regionTotal: Int? = null,
    isLoading: Boolean,
    isSaving: Boolean,
    onClose: () -> Unit,
    onFilter: (state: String?, city: String?, search: String?, statuses: String?) -> Unit,
    onSaveRow: (id: Long?, brings: List<String>, shopClosed: String, deal: String, followup: String, notes: String, done: (Boolean) -> Unit) -> Unit,
    onAddBrand: (name: String, done: (Boolean, List<String>) -> Unit) -> Unit,
    onAddDeal: (name: String, done: (Boolean, List<String>) -> Unit) -> Unit,
    onExport: () -> Unit,
) {
    val colors = androidx.compose.material3.MaterialTheme.colorScheme
    val context = androidx.compose.ui.platform.LocalContext.current
    var query by remember { mutableStateOf("") }
    var filterState by remember { mutableStateOf<String?>(null) }
    var filterCity by remember { mutableStateOf<String?>(null) }
    var filterStatuses by remember { mutableStateOf(emptySet<String>()) }
    var feedbackRow by remember { mutableStateOf<CallListRow?>(null) }
    // Unsaved feedback, keyed by row id, so rows without an id never hold a draft. Drafts live
    // only as long as this composable stays in composition.
    val feedbackDrafts = remember { mutableStateMapOf<Long, CallListFeedbackDraft>() }
    val states = batch.filters?.states.orEmpty().filter { it.isNotBlank() }
    val citiesByState = batch.filters?.citiesByState.orEmpty()
    // Recomputed only when the state or the city map changes. Blank and duplicate cities are
    // dropped and the rest sorted. With no state picked the list is empty.
    val citiesForState = remember(filterState, citiesByState) {
        filterState?.takeIf { it.isNotBlank() }?.let { state ->
            citiesByState[state]?.filter { it.isNotBlank() }?.distinct()?.sorted()
        } ?: emptyList()
    }
    // Status chips are left out here, so picking an outcome never switches the total to
    // regionTotal. Both branches below keep listTotal at least total: regionTotal 40 with total 55
    // shows 55, and a null rowCount falls back to total.
    val geoOrSearchActive = filterState != null || filterCity != null || query.isNotBlank()
    // A state, city or search narrows the total to the region count; otherwise the whole list counts.
    val listTotal = if (geoOrSearchActive) {
        (regionTotal ?: total).coerceAtLeast(total)
    } else {
        (batch.rowCount ?: 0).coerceAtLeast(total)
    }
    // Unlike geoOrSearchActive, this also counts a status chip. The empty-list message depends on
    // it.
    val filtersActive =
        geoOrSearchActive ||
            filterStatuses.isNotEmpty()
    // True only for the default "All (pending)" queue, where no outcome chip is selected.
    val pendingQueue = filterStatuses.isEmpty()
    var stateMenuOpen by remember { mutableStateOf(false) }
    var cityMenuOpen by remember { mutableStateOf(false) }
    Column(modifier = Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 4.dp, vertical = 0.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onClose, modifier = Modifier.size(40.dp)) {
                Icon(Icons.Default.ArrowBack, contentDescription = "Back")
            }
            Text(
                text = batch.title?.takeIf { it.isNotBlank() } ?: batch.sourceFilename ?: "List",
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                modifier = Modifier.weight(1f),
            )
            IconButton(onClick = onExport, modifier = Modifier.size(40.dp), enabled = !isSaving) {
                Icon(Icons.Default.IosShare, contentDescription = "Export CSV")
            }
        }
        if (isLoading || isSaving) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp))
        }
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 2.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Each keystroke sends the full current filter set, not just the new query.
            OutlinedTextField(
                value = query,
                onValueChange = {
                    query = it
                    onFilter(filterState, filterCity, it, filterStatuses.joinToString(","))
                },
                placeholder = { Text("Search shop, code…") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().heightIn(max = 52.dp),
                shape = RoundedCornerShape(10.dp),
                textStyle = MaterialTheme.typography.bodyMedium,
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Any state choice, including "All", clears the city, because a city picked
                // earlier may not belong to the new state.
                CompactFilterDropdown(
                    "State",
                    filterState ?: "All",
                    stateMenuOpen,
                    { stateMenuOpen = it },
                    Modifier.weight(1f),
                ) {
                    DropdownMenuItem(
                        text = { Text("All") },
                        onClick = {
                            filterState = null
                            filterCity = null
                            stateMenuOpen = false
                            onFilter(null, null, query, filterStatuses.joinToString(","))
                        },
                    )
                    states.forEach { state ->
                        DropdownMenuItem(
                            text = { Text(state) },
                            onClick = {
                                filterState = state
                                filterCity = null
                                stateMenuOpen = false
                                onFilter(state, null, query, filterStatuses.joinToString(","))
                            },
                        )
                    }
                }
                // Disabled until a state is chosen. The open callback also ANDs in filterState, so
                // the menu cannot open without one.
                CompactFilterDropdown(
                    "City",
                    when {
                        filterState == null -> "State first"
                        // A delegated var is not smart-cast, so the else branch reads filterCity
                        // with !!. Null is handled on this line first.
                        filterCity == null -> "All"
                        else -> filterCity!!
                    },
                    cityMenuOpen,
                    { cityMenuOpen = it && filterState != null },
                    Modifier.weight(1f),
                    filterState != null,
                ) {
                    DropdownMenuItem(
                        text = { Text("All") },
                        onClick = {
                            filterCity = null
                            cityMenuOpen = false
                            onFilter(filterState, null, query, filterStatuses.joinToString(","))
                        },
                    )
                    citiesForState.forEach { city ->
                        DropdownMenuItem(
                            text = { Text(city) },
                            onClick = {
                                filterCity = city
                                cityMenuOpen = false
                                onFilter(filterState, city, query, filterStatuses.joinToString(","))
                            },
                        )
                    }
                }
            }
            Text(
                text = "Status \u2014 All = still to call \u00b7 pick one outcome to review",
                style = MaterialTheme.typography.labelSmall,
                color = colors.onSurface.copy(alpha = 0.55f),
            )
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Sends "" for statuses, which matches joinToString on an empty set.
                FilterChip(
                    selected = filterStatuses.isEmpty(),
                    onClick = {
                        filterStatuses = emptySet()
                        onFilter(filterState, filterCity, query, "")
                    },
                    label = { Text("All (pending)") },
                )
                CallListReviewStatuses.forEach { (code, label) ->
                    FilterChip(
                        selected = filterStatuses.contains(code),
                        onClick = {
                            // Only one outcome is reviewed at a time; tapping it again clears it.
                            filterStatuses = if (filterStatuses.contains(code)) emptySet() else setOf(code)
                            onFilter(filterState, filterCity, query, filterStatuses.joinToString(","))
                        },
                        label = { Text(label) },
                    )
                }
            }
            CallListRetailerCountBar(
                total,
                listTotal,
                filtersActive,
                geoOrSearchActive,
                pendingQueue,
            )
        }
        when {
            // The spinner shows only when nothing is loaded yet. During a reload with rows
            // present, the old rows stay and the linear bar shows progress.
            isLoading && rows.isEmpty() ->
                Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            // With no filters the list holds only pending shops, so an empty result with listTotal
            // above zero means everyone has been called.
            rows.isEmpty() -> Text(
                if (!filtersActive && listTotal > 0) {
                    "Every shop on this list has been called \u00b7 0 of $listTotal still to call. Open Called or Follow up to review them."
                } else if (listTotal > 0) {
                    "No shops match these filters \u00b7 0 of $listTotal retailers"
                } else {
                    "No shops match these filters."
                },
                color = colors.onSurface.copy(alpha = 0.55f),
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(24.dp),
            )
            else -> LazyColumn(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                items(rows) { row ->
                    ElevatedCard(modifier = Modifier.fillMaxWidth()) {
                        Column(modifier = Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            Text(
                                row.shopName.orEmpty(),
                                fontWeight = FontWeight.SemiBold,
                                style = MaterialTheme.typography.titleSmall,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                            Text(
                                buildString {
                                    row.shopCity?.takeIf { it.isNotBlank() }?.let { append(it) }
                                    // The separator is added only if a city was already written. A
                                    // state alone has no leading dot.
                                    row.statename?.takeIf { it.isNotBlank() }?.let { if (isNotEmpty()) append(" \u00b7 "); append(it) }
                                },
                                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.55f),
                                style = MaterialTheme.typography.bodySmall,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                            // Feedback needs an id, because drafts and saves are keyed on it.
                            OutlinedButton(
                                onClick = { feedbackRow = row },
                                enabled = row.id != null,
                                modifier = Modifier.fillMaxWidth(),
                            ) {
                                // "Edit" means an unsaved draft exists for this row, not that
                                // feedback was saved.
                                Text(if (row.id?.let { feedbackDrafts.containsKey(it) } == true) "Edit feedback" else "Add feedback")
                            }
                            // row.phone wins over shopPhone when both are set.
                            val phone = row.phone ?: row.shopPhone
                            OutlinedButton(
                                onClick = {
                                    runCatching {
                                        // runCatching keeps the screen alive if no app can handle
                                        // the dial intent. The button is already disabled for a
                                        // blank number.
                                        context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone")))
                                    }
                                },
                                enabled = !phone.isNullOrBlank(),
                                modifier = Modifier.fillMaxWidth(),
                            ) {
                                Icon(Icons.Default.Phone, contentDescription = null, modifier = Modifier.size(16.dp))
                                Spacer(Modifier.width(4.dp))
                                Text("Call shop")
                            }
                        }
                    }
                }
            }
        }
    }
    // Copied to a local val so it can be smart-cast, and so the save callback keeps this row even
    // if feedbackRow changes before it returns.
    val feedbackTarget = feedbackRow
    if (feedbackTarget != null) {
        val id = feedbackTarget.id
        // An unsaved draft takes priority over the values stored on the row.
        val draft = id?.let { feedbackDrafts[it] } ?: feedbackTarget.toFeedbackDraft()
        CallListFeedbackSheet(
            feedbackTarget,
            draft,
            batch.filters?.brandOptions.orEmpty(),
            batch.filters?.dealOptions.orEmpty(),
            isSaving,
            // Keeps the edited draft while the sheet is open.
            { updated -> if (id != null) feedbackDrafts[id] = updated },
            { feedbackRow = null },
            // Discards the draft and closes the sheet.
            {
                if (id != null) feedbackDrafts.remove(id)
                feedbackRow = null
            },
            onAddBrand,
            onAddDeal,
        ) { brands, shopClosed, deal, followup, notes, done ->
            onSaveRow(feedbackTarget.id, brands, shopClosed, deal, followup, notes) { ok ->
                if (ok) {
                    // The draft is cleared and the sheet closed only on success. On failure both
                    // stay so the user can retry, and done is called either way.
                    feedbackTarget.id?.let { feedbackDrafts.remove(it) }
                    feedbackRow = null
                }
                done(ok)
            }
        }
    }
}
