package com.talterel.nexora20.ui.screens

import com.talterel.nexora20.data.model.CallListRow
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import com.talterel.nexora20.data.model.CallListBatch
import com.talterel.nexora20.data.model.DailyCallArchiveDayData
import com.talterel.nexora20.data.model.DailyCallArchiveTree
import com.talterel.nexora20.data.model.DailyRetailerCallItem
import com.talterel.nexora20.data.model.DailyRetailerQa
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableState
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import com.talterel.nexora20.ui.theme.NxSpace
import com.talterel.nexora20.ui.hop.readUriBytes
import com.talterel.nexora20.ui.util.AlertDialog
import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.UploadFile
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.input.nestedscroll.nestedScroll
import com.talterel.nexora20.ui.util.MenuScrollStop
import androidx.compose.foundation.BorderStroke
import androidx.compose.material.icons.filled.Call
import androidx.compose.material3.IconButton
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import com.talterel.nexora20.ui.util.MenuScrollStop
import java.util.Locale
import androidx.compose.material3.DropdownMenu
import androidx.compose.material.icons.filled.Check
import android.content.Intent
import androidx.compose.foundation.combinedClickable
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.IosShare
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.OutlinedButton
import androidx.compose.foundation.verticalScroll

private const val CALL_PROFILE_HOME_FURNISHING = "They are currently into home furnishing business"

private const val CALL_PROFILE_OTHER = "They are into other business"

private val CallStatuses = listOf(
    "pending" to "Pending",
    "called" to "Called",
    "currently_working" to "Currently working",
    "follow_up" to "Follow up",
    "not_interested" to "Not interested",
    "wrong_number" to "Wrong number",
    "no_answer" to "No answer",
    "deal_done" to "Deal done"
)

private val CallListReviewStatuses = CallStatuses.filterNot { it.first == "pending" }

private val CALL_PROFILE_BUSINESS_OPTIONS = listOf(
    CALL_PROFILE_HOME_FURNISHING,
    CALL_PROFILE_OTHER
)

private val CALL_PROFILE_HF_SEGMENTS = listOf("Bed and Bath", "Only Home Furnishing", "Both")

/**
 * Unknown codes are humanised, so "left_voicemail" becomes "Left voicemail". Null becomes
 * "Pending".
 */
private fun statusLabel(raw: String?): String =
    CallStatuses.firstOrNull { it.first.equals(raw, ignoreCase = true) }?.second
        ?: (raw?.replace('_', ' ')?.replaceFirstChar { it.uppercase() } ?: "Pending")

private fun rowStatuses(row: CallListRow): List<String> {
    val multi = row.callStatuses
        ?.map { it.trim().lowercase() }
        ?.filter { it.isNotBlank() }
        ?.distinct()
        .orEmpty()
    if (multi.isNotEmpty()) return multi
    // A non-empty callStatuses list takes precedence over the single callStatus. A null or blank
    // value falls back to "pending".
    return listOf(row.callStatus?.trim()?.lowercase()?.ifBlank { null } ?: "pending")
}

private fun statusLabelsJoined(statuses: List<String>): String =
    statuses.joinToString(" · ") { statusLabel(it) }.ifBlank { "Pending" }

// Any status other than plain "pending" implies the call was made.
private fun withImplicitCalled(statuses: Set<String>): Set<String> {
    // An empty set stays empty rather than gaining "called".
    if (statuses.isEmpty() || statuses == setOf("pending")) return statuses
    return if ("called" in statuses) statuses else statuses + "called"
}

/**
 * Splits on commas, semicolons or newlines and keeps the first spelling of each case-insensitive
 * duplicate. For example, "A, b;a\n C" gives ["A", "b", "C"].
 */
private fun splitCatalogNames(raw: String?): List<String> =
    raw.orEmpty()
        .split(Regex("[,;\\n]+"))
        .map { it.trim().replace(Regex("\\s+"), " ") }
        .filter { it.isNotBlank() }
        .distinctBy { it.lowercase() }

private fun parseCallProfileNotes(profile: String): Pair<String?, String?> {
    val trimmed = profile.trim()
    if (trimmed.isEmpty()) return null to null
    if (trimmed == CALL_PROFILE_OTHER || trimmed.startsWith(CALL_PROFILE_OTHER)) {
        return CALL_PROFILE_OTHER to null
    }
    if (trimmed.contains("home furnishing", ignoreCase = true)) {
        // Segments are tried in list order and the first one found in the text wins.
        // Home-furnishing text with no known segment yields a null segment.
        val segment = CALL_PROFILE_HF_SEGMENTS.firstOrNull { trimmed.contains(it, ignoreCase = true) }
        return CALL_PROFILE_HOME_FURNISHING to segment
    }
    return null to null
}

/**
 * Produces text that parseCallProfileNotes maps back to the same business type and segment.
 */
private fun buildCallProfileNotes(businessType: String?, hfSegment: String?): String =
    when (businessType) {
        CALL_PROFILE_OTHER -> CALL_PROFILE_OTHER
        CALL_PROFILE_HOME_FURNISHING ->
            hfSegment?.trim()?.takeIf { it.isNotEmpty() }
                ?.let { "$CALL_PROFILE_HOME_FURNISHING · $it" }
                ?: CALL_PROFILE_HOME_FURNISHING
        else -> ""
    }

private fun callProfileShowsExtendedFields(businessType: String?, hfSegment: String?): Boolean =
    businessType == CALL_PROFILE_HOME_FURNISHING &&
        (hfSegment == "Bed and Bath" || hfSegment == "Both")

private fun callProfileReadyToSave(businessType: String?, hfSegment: String?): Boolean =
    when (businessType) {
        CALL_PROFILE_OTHER -> true
        // Home furnishing cannot be saved until a segment is chosen.
        CALL_PROFILE_HOME_FURNISHING -> hfSegment != null
        else -> false
    }

private fun CallListRow.toFeedbackDraft(): CallListFeedbackDraft =
    CallListFeedbackDraft(
        rowStatuses(this).toSet(),
        profileNotes.orEmpty(),
        splitCatalogNames(brandsCarried).toSet(),
        splitCatalogNames(dealsIn).toSet(),
        feedbackNote.orEmpty()
    )

@Composable
fun BdCallListPane(
    batches: List<CallListBatch>,
    activeBatch: CallListBatch?,
    rows: List<CallListRow>,
    total: Int,
    regionTotal: Int? = null,
    isLoading: Boolean,
    isSaving: Boolean,
    error: String?,
    dailyQueue: List<DailyRetailerCallItem> = emptyList(),
    dailyQuestionRefs: List<String> = emptyList(),
    dailyArchive: DailyCallArchiveTree? = null,
    dailyArchiveDay: DailyCallArchiveDayData? = null,
    onRefreshBatches: () -> Unit,
    onUpload: (ByteArray, String) -> Unit,
    onOpenBatch: (Long) -> Unit,
    onCloseBatch: () -> Unit,
    onDeleteBatch: (Long) -> Unit,
    onFilter: (String?, String?, String?, String?) -> Unit,
    onSaveRow: (Long, List<String>, String, String?, String?, String, (Boolean) -> Unit) -> Unit,
    onAddBrand: (String, (Boolean, List<String>) -> Unit) -> Unit,
    onAddDeal: (String, (Boolean, List<String>) -> Unit) -> Unit,
    onExport: () -> Unit,
    onClearError: () -> Unit,
    onRefreshDaily: () -> Unit = {},
    onDailyStatus: (Long, String, List<DailyRetailerQa>, (Boolean) -> Unit) -> Unit = { _, _, _, _ -> },
    onDailySaveAnswers: (Long, List<DailyRetailerQa>, (Boolean) -> Unit) -> Unit = { _, _, _ -> },
    onLoadDailyArchive: () -> Unit = {},
    onOpenDailyArchiveDay: (String) -> Unit = {},
    onClearDailyArchiveDay: () -> Unit = {},
) {
    // 0 = daily retailer calls, 1 = batch uploads
    var mode by remember { mutableStateOf(0) }
    // Drafts live here rather than in the daily pane, so typed answers survive switching to batch
    // uploads or opening a batch and coming back. They are lost if this pane leaves composition,
    // because plain remember does not survive recreation.
    val dailyQaDrafts = remember { mutableStateMapOf<Long, List<DailyRetailerQa>>() }
    // Keyed on Unit, so this runs once when the pane enters composition. It loads both lists
    // whatever mode is showing, so either tab has data when first selected.
    LaunchedEffect(Unit) {
        onRefreshBatches()
        onRefreshDaily()
    }

    // The Box lets the error Snackbar float above the content instead of taking layout space.
    Box(modifier = androidx.compose.ui.Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        when {
            // An open batch replaces the whole pane, chips included. Mode and drafts are kept, so
            // closing the batch returns to the same tab.
            activeBatch != null -> {
                // This is composed only while a batch is open, so system back closes the batch
                // instead of leaving the screen.
                androidx.activity.compose.BackHandler(onBack = onCloseBatch)
                CallListBatchDetail(
                    batch = activeBatch,
                    rows = rows,
                    total = total,
                    regionTotal = regionTotal,
                    isLoading = isLoading,
                    isSaving = isSaving,
                    onClose = onCloseBatch,
                    onFilter = onFilter,
                    onSaveRow = onSaveRow,
                    onAddBrand = onAddBrand,
                    onAddDeal = onAddDeal,
                    onExport = onExport,
                )
            }
            else -> {
                androidx.compose.foundation.layout.Column(
                    modifier = androidx.compose.ui.Modifier.fillMaxSize(),
                ) {
                    // The row scrolls horizontally so narrow screens do not squeeze the chip
                    // labels beyond their two-line limit.
                    androidx.compose.foundation.layout.Row(
                        modifier = androidx.compose.ui.Modifier
                            .fillMaxWidth()
                            .horizontalScroll(rememberScrollState())
                            .padding(horizontal = 16.dp, vertical = 8.dp),
                        horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Clicking reloads even when this chip is already selected, so it doubles
                        // as a manual refresh.
                        androidx.compose.material3.FilterChip(
                            selected = mode == 0,
                            onClick = {
                                mode = 0
                                onRefreshDaily()
                            },
                            label = {
                                androidx.compose.material3.Text(
                                    "Call with Retailer (today)",
                                    maxLines = 2,
                                    overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                                )
                            },
                        )
                        androidx.compose.material3.FilterChip(
                            selected = mode == 1,
                            onClick = {
                                mode = 1
                                onRefreshBatches()
                            },
                            label = {
                                androidx.compose.material3.Text(
                                    "Batch uploads",
                                    maxLines = 2,
                                    overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                                )
                            },
                        )
                    }
                    // Any value other than 0 falls through to the batch hub.
                    when (mode) {
                        0 -> {
                            DailyRetailerCallPane(
                                queue = dailyQueue,
                                questionRefs = dailyQuestionRefs,
                                archive = dailyArchive,
                                archiveDay = dailyArchiveDay,
                                qaDraftById = dailyQaDrafts,
                                isLoading = isLoading,
                                isSaving = isSaving,
                                onRefreshQueue = onRefreshDaily,
                                onSaveStatus = onDailyStatus,
                                onSaveAnswers = onDailySaveAnswers,
                                onLoadArchive = onLoadDailyArchive,
                                onPickArchiveDay = onOpenDailyArchiveDay,
                                onClearArchiveDay = onClearDailyArchiveDay,
                            )
                        }
                        else -> {
                            CallListHub(
                                batches = batches,
                                isLoading = isLoading,
                                isSaving = isSaving,
                                onUpload = onUpload,
                                onOpenBatch = onOpenBatch,
                                onDeleteBatch = onDeleteBatch,
                            )
                        }
                    }
                }
            }
        }

        // The error overlays whichever branch is showing. Blank text counts as no error. The
        // Snackbar has no timeout, so it stays until onClearError clears the error upstream.
        if (!error.isNullOrBlank()) {
            androidx.compose.material3.Snackbar(
                modifier = androidx.compose.ui.Modifier
                    .align(Alignment.BottomCenter)
                    .padding(16.dp),
                action = {
                    androidx.compose.material3.TextButton(onClick = onClearError) { androidx.compose.material3.Text("Dismiss") }
                },
            ) {
                // isNullOrBlank carries a contract, so error is smart-cast to non-null String
                // here.
                androidx.compose.material3.Text(error)
            }
        }
    }
}

@Composable
private fun errorText(error: String) {
    Text(text = error)
}
@Composable
private fun clearErrorButton(onClearError: () -> Unit) {
    TextButton(onClick = onClearError) { Text("Clear") }
}
private fun readMode(modeState: MutableState<Int>): Int = modeState.value
private fun setMode(
    modeState: MutableState<Int>,
    value: Int
) {
    modeState.value = value
}
private fun refreshDailyClick(
    onRefreshDaily: () -> Unit,
    modeState: MutableState<Int>
) {
    // The mode is set before the callback so anything it reads from modeState already sees 0.
    setMode(modeState, 0)
    onRefreshDaily()
}
private fun refreshBatchesClick(
    onRefreshBatches: () -> Unit,
    modeState: MutableState<Int>
) {
    // Same ordering as the daily refresh: the callback observes mode 1.
    setMode(modeState, 1)
    onRefreshBatches()
}
internal fun noopAction() = Unit
internal fun noopSecondAction() = Unit
internal fun noopString(@Suppress("UNUSED_PARAMETER") it: String) = Unit
fun emptyAction() = Unit
/**
 * Ignores all inputs and always reports false through done, before returning.
 */
fun dismissItemsWithFalse(
    @Suppress("UNUSED_PARAMETER") requested: Long,
    @Suppress("UNUSED_PARAMETER") current: String,
    @Suppress("UNUSED_PARAMETER") items: List<*>,
    done: (Boolean) -> Unit
) {
    done(false)
}
/**
 * Like dismissItemsWithFalse: done(false) runs at once, whatever the arguments.
 */
fun dismissWithFalse(
    @Suppress("UNUSED_PARAMETER") requested: Long,
    @Suppress("UNUSED_PARAMETER") activeBatches: List<*>,
    done: (Boolean) -> Unit
) {
    done(false)
}

// Call list hub: upload button, loading and empty states, the batch list
// and the delete confirmation dialog.
@Composable
private fun CallListHub(
    batches: List<CallListBatch>,
    isLoading: Boolean,
    isSaving: Boolean,
    onUpload: (ByteArray, String) -> Unit,
    onOpenBatch: (Long) -> Unit,
    onDeleteBatch: (Long) -> Unit
) {
    val scheme = MaterialTheme.colorScheme
    val context = LocalContext.current
    // Holds the batch awaiting delete confirmation; null means no dialog. Plain remember keeps it
    // across recompositions but not across configuration changes.
    val pendingDelete = remember { mutableStateOf<CallListBatch?>(null) }

    // The launcher must be registered during composition, before the button can launch it.
    // GetContent hands back a null uri when the picker is cancelled.
    val pickExcel = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent()
    ) { uri -> onExcelPicked(context, onUpload, uri) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = NxSpace.screen, vertical = 12.dp)
    ) {
        Text(
            "Call List",
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleLarge
        )
        Spacer(Modifier.height(4.dp))
        Text(
            "Independent outreach sheets — upload Excel, call shops, capture feedback. Separate from Party Master.",
            color = scheme.onSurface.copy(alpha = 0.65f),
            style = MaterialTheme.typography.bodySmall
        )
        Spacer(Modifier.height(12.dp))

        // Disabled while saving so a second upload cannot start before the current one finishes.
        Button(
            onClick = { launchExcelPicker(pickExcel) },
            modifier = Modifier.fillMaxWidth(),
            enabled = !isSaving,
            shape = RoundedCornerShape(12.dp)
        ) {
            UploadExcelButtonContent(isSaving)
        }

        // Loading and saving share one progress bar, so the list stays usable underneath it.
        if (isLoading || isSaving) {
            Spacer(Modifier.height(8.dp))
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }

        Spacer(Modifier.height(12.dp))

        // The full-screen spinner appears only on a first load with nothing to show. If batches
        // are already present, the list stays visible and only the linear bar above signals a
        // refresh.
        if (isLoading && batches.isEmpty()) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) { CircularProgressIndicator() }
        } else if (batches.isEmpty()) {
            Text(
                "No call lists yet. Upload an Excel sheet to get started.",
                color = scheme.onSurface.copy(alpha = 0.55f),
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(top = 24.dp)
            )
        } else {
            LazyColumn(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                contentPadding = PaddingValues(bottom = 24.dp)
            ) {
                callListBatchItems(batches, scheme, { b -> b.id?.let(onOpenBatch) }, pendingDelete, this)
            }
        }
    }

    // Placed outside the Column so the dialog overlays the whole pane. It is shown only while a
    // batch is pending, and dismissing it clears that batch.
    getPendingDelete(pendingDelete)?.let { batch ->
        AlertDialog(
                onDismissRequest = { clearPendingDelete(pendingDelete) },
                confirmButton = { DeleteBatchConfirmButton(batch, onDeleteBatch, pendingDelete) },
                dismissButton = { DeleteBatchDismissButton(pendingDelete) },
                title = { Text("Delete call list?") },
                text = { DeleteBatchDialogText(batch) }
            )
    }
}

private fun getPendingDelete(pendingDelete: MutableState<CallListBatch?>): CallListBatch? {
    return pendingDelete.value
}

internal fun setPendingDelete(pendingDelete: MutableState<CallListBatch?>, batch: CallListBatch?) {
    pendingDelete.value = batch
}

// Reads the picked file and hands it on; names without an extension get ".xlsx".
internal fun onExcelPicked(context: Context, onUpload: (ByteArray, String) -> Unit, uri: Uri?) {
    // A null uri means the picker closed without a selection.
    if (uri == null) return
    // If the provider gives no stream, this returns without calling onUpload. The whole file is
    // read into memory before upload.
    val bytes = readUriBytes(context, uri) ?: return
    val displayName = resolveUploadDisplayName(context, uri) ?: "call_list.xlsx"
    // Any dot keeps the name as is, so "leads" becomes "leads.xlsx" but "q1.final" is sent
    // unchanged.
    val filename = if ('.' in displayName) displayName else "$displayName.xlsx"
    onUpload(bytes, filename)
}

internal fun launchExcelPicker(pickExcel: ManagedActivityResultLauncher<String, Uri?>) {
    pickExcel.launch("application/*")
}

@Composable
internal fun RowScope.UploadExcelButtonContent(isSaving: Boolean) {
    Icon(Icons.Default.UploadFile, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(8.dp))
    Text(if (isSaving) "Uploading…" else "Upload Excel")
}

internal fun callListBatchItems(
    batches: List<CallListBatch>,
    scheme: ColorScheme,
    onOpenBatch: (CallListBatch) -> Unit,
    pendingDelete: MutableState<CallListBatch?>,
    lazyColumn: LazyListScope,
) {
    // Compose needs keys unique across the list. Real ids and hash-code fallbacks are both Long,
    // so they share one key space.
    lazyColumn.items(batches.size, key = { callListBatchKey(batches[it]) }) { index ->
        CallListBatchItem(batches, scheme, onOpenBatch, pendingDelete, index)
    }
}

// Batches without an id fall back to their hash code as the list key.
private fun callListBatchKey(batch: CallListBatch): Any =
    batch.id ?: batch.hashCode().toLong()

internal fun clearPendingDelete(pendingDelete: MutableState<CallListBatch?>) {
    setPendingDelete(pendingDelete, null)
}

@Composable
internal fun DeleteBatchDialogText(batch: CallListBatch) {
    Text("Remove “${batch.title ?: "this list"}” and all feedback? This cannot be undone.")
}

@Composable
internal fun DeleteBatchConfirmButton(
    batch: CallListBatch,
    onDeleteBatch: (Long) -> Unit,
    pendingDelete: MutableState<CallListBatch?>,
) {
    // A batch without an id only closes the dialog. Clearing the pending state after the delete
    // call dismisses the dialog either way.
    TextButton(
        onClick = {
            batch.id?.let(onDeleteBatch)
            setPendingDelete(pendingDelete, null)
        },
        content = { Text("Delete") },
    )
}

@Composable
internal fun DeleteBatchDismissButton(pendingDelete: MutableState<CallListBatch?>) {
    TextButton(
        onClick = { setPendingDelete(pendingDelete, null) },
        content = { Text("Cancel") },
    )
}

@Composable
private fun CallListRetailerCountBar(
    matching: Int,
    listTotal: Int,
    filtersActive: Boolean,
    regionScoped: Boolean = false,
    pendingQueue: Boolean = false,
) {
    val scheme = MaterialTheme.colorScheme
    // Primary container colour at 42% alpha tints the bar.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = scheme.primaryContainer.copy(alpha = 0.42f),
    ) { RetailerCountBarRow(matching, scheme, listTotal, filtersActive, regionScoped, pendingQueue) }
}

// Row that shows the retailer match count, the list total and the filter status.
@Composable
private fun RetailerCountBarRow(
    matching: Int,
    scheme: ColorScheme,
    listTotal: Int,
    filtersActive: Boolean,
    regionScoped: Boolean,
    pendingQueue: Boolean
) {
    Row(
        modifier = Modifier
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = "$matching",
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold,
            color = scheme.primary
        )
        // A zero or negative total drops the "of N" part, giving e.g. "5 retailers".
        Text(
            text = if (listTotal > 0) " of $listTotal retailers" else " retailers",
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.SemiBold,
            color = scheme.onSurface
        )
        // Takes the leftover width so the status label sits at the row's end.
        Spacer(Modifier.weight(1f))
        Text(
            text = when {
                // A region-scoped pending queue overrides active filters, so the label stays
                // "Still to call" unless filters are on without both of those flags.
                filtersActive && !(regionScoped && pendingQueue) -> when {
                    // Checked before the total comparison, so 0 of 0 reads "None match", not "All
                    // match".
                    matching == 0 -> "None match"
                    matching == listTotal -> "All match"
                    else -> "This filter"
                }
                else -> "Still to call"
            },
            style = MaterialTheme.typography.labelSmall,
            color = scheme.onSurface.copy(alpha = 0.6f)
        )
    }
}

/** Selecting a status chip toggles it as the only active status; clearing it falls back to "pending". */
private fun callListBatchDetailToggleStatus(
    key: String,
    filterStatuses: MutableState<Set<String>>,
    pushStatusFilter: (String) -> Unit,
) {
    filterStatuses.value = if (filterStatuses.value.contains(key)) emptySet() else setOf(key)
    // This reads the state just written, so clearing the only active status pushes "pending"
    // rather than the cleared key.
    pushStatusFilter(if (filterStatuses.value.isEmpty()) "pending" else key)
}

@Composable
private fun CallListBatchDetailLabel(text: String) {
    Text(
        text = text,
        style = MaterialTheme.typography.labelSmall,
    )
}

/** Maps each call-list row into an item, keyed by row id. */
private fun LazyListScope.callListBatchDetailRows(
    rows: List<CallListRow>,
    context: Context,
    feedbackDrafts: SnapshotStateMap<Long, CallListFeedbackDraft>,
    feedbackRow: MutableState<CallListRow?>,
) {
    items(
        rows,
        key = { row -> callListBatchDetailRowKey(row) },
    ) { row ->
        CallListRowCard(
            row = row,
            context = context,
            feedbackDraft = row.id?.let { feedbackDrafts[it] },
            onOpenFeedback = { feedbackRow.value = row },
        )
    }
}

/**
 * Rows without an id fall back to their hash widened to Long, so every key has the same type as a
 * real id.
 */
private fun callListBatchDetailRowKey(row: CallListRow): Any = row.id ?: row.hashCode().toLong()

private fun callListBatchDetailDraftChange(
    rowId: Long?,
    feedbackDrafts: SnapshotStateMap<Long, CallListFeedbackDraft>,
    draft: CallListFeedbackDraft,
) {
    // Drafts are keyed by id, so edits to a row without an id are never stored.
    if (rowId != null) feedbackDrafts[rowId] = draft
}

private fun callListBatchDetailDismiss(feedbackRow: MutableState<CallListRow?>) {
    // Closing without discarding keeps the row's draft, so reopening the same row shows the
    // earlier edits.
    feedbackRow.value = null
}

private fun callListBatchDetailDiscard(
    rowId: Long?,
    feedbackDrafts: SnapshotStateMap<Long, CallListFeedbackDraft>,
    feedbackRow: MutableState<CallListRow?>,
) {
    // Discard drops the draft as well as closing, unlike callListBatchDetailDismiss.
    if (rowId != null) feedbackDrafts.remove(rowId)
    feedbackRow.value = null
}

private fun callListBatchDetailSave(
    row: CallListRow,
    onSaveRow: (Long, List<String>, String?, String?, String?, String?, (Boolean) -> Unit) -> Unit,
    feedbackDrafts: SnapshotStateMap<Long, CallListFeedbackDraft>,
    feedbackRow: MutableState<CallListRow?>,
    statuses: List<String>,
    profile: String,
    brands: String,
    dealsIn: String,
    note: String,
    onDone: (Boolean) -> Unit,
) {
    // A row without an id cannot be saved, so the caller gets failure at once and onSaveRow is
    // never called.
    val id = row.id ?: run { onDone(false); return }
    onSaveRow(id, statuses, profile, brands, dealsIn, note) { ok ->
        onDone(ok)
        // onDone runs on both outcomes. Only a successful save drops the draft and closes the
        // sheet, so a failed save keeps the edits for a retry.
        if (ok) {
            feedbackDrafts.remove(id)
            feedbackRow.value = null
        }
    }
}

/** Read-only dropdown field for a compact filter. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun CompactFilterDropdown(
    label: String,
    valueText: String,
    expanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    menuContent: @Composable ColumnScope.() -> Unit,
) {
    // Expansion requests are ignored while disabled, so a disabled field never opens its menu.
    ExposedDropdownMenuBox(
        expanded = expanded,
        onExpandedChange = { if (enabled) onExpandedChange(it) },
        // Keep menu scrolling from reaching the scrollable parent.
        modifier = Modifier.nestedScroll(MenuScrollStop).then(modifier),
    ) {
        // Anchor height is capped at 56dp.
        OutlinedTextField(
            value = valueText,
            onValueChange = {},
            modifier = Modifier
                .menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable, enabled)
                .fillMaxWidth()
                .heightIn(max = 56.dp),
            enabled = enabled,
            readOnly = true,
            textStyle = MaterialTheme.typography.bodySmall,
            label = { Text(label, style = MaterialTheme.typography.labelSmall) },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded) },
            singleLine = true,
            shape = RoundedCornerShape(10.dp),
        )
        // Keyed on the callback so the dismiss lambda is reused across recompositions until
        // onExpandedChange changes.
        val closeMenu = remember(onExpandedChange) { { onExpandedChange(false) } }
        ExposedDropdownMenu(
            expanded = expanded,
            onDismissRequest = closeMenu,
            modifier = Modifier.nestedScroll(MenuScrollStop),
        ) {
            menuContent()
        }
    }
}

/**
 * Card for one call-list row. Tapping the card opens the row, and the trailing button calls it.
 */
@Composable
private fun CallListShopCard(
    row: CallListRow,
    hasUnsavedDraft: Boolean = false,
    onCall: () -> Unit,
    onOpen: () -> Unit,
) {
    val scheme = MaterialTheme.colorScheme
    // Blank or missing town and state are dropped before joining, so no stray separator appears:
    // "Pune" and "MH" give "Pune · MH", a blank state gives just "Pune", and both missing give an
    // empty string.
    val place = listOfNotNull(row.townCity?.takeIf { it.isNotBlank() }, row.state?.takeIf { it.isNotBlank() })
        .joinToString(" · ")
    val statuses = rowStatuses(row)
    // Deal done wins over negative outcomes, which win over in-progress ones.
    val statusColor = when {
        statuses.contains("deal_done") -> scheme.tertiary
        statuses.contains("not_interested") || statuses.contains("wrong_number") -> scheme.error
        statuses.contains("called") || statuses.contains("currently_working") || statuses.contains("follow_up") ||
            statuses.contains("no_answer") -> scheme.primary
        else -> scheme.onSurface.copy(alpha = 0.45f)
    }
    val shape = RoundedCornerShape(12.dp)
    val callTint = scheme.primaryContainer.copy(alpha = 0.55f)
    Surface(
        onClick = onOpen,
        modifier = Modifier.fillMaxWidth(),
        shape = shape,
        color = scheme.surface,
        tonalElevation = 1.dp,
        shadowElevation = 0.dp,
        border = BorderStroke(1.dp, scheme.outlineVariant.copy(alpha = 0.55f)),
    ) {
        Row(
            Modifier
                .padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(
                Modifier.weight(1f),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = row.shopName?.takeIf { it.isNotBlank() } ?: "Unnamed shop",
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Skips the place line when both parts were blank.
                if (place.isNotBlank()) {
                    Text(
                        text = place,
                        style = MaterialTheme.typography.bodySmall,
                        color = scheme.onSurface.copy(alpha = 0.55f),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // Allows two lines because several status labels may be joined.
                Text(
                    text = statusLabelsJoined(statuses),
                    style = MaterialTheme.typography.labelSmall,
                    color = statusColor,
                    fontWeight = FontWeight.Medium,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                if (hasUnsavedDraft) {
                    Text(
                        text = "Unsaved form — tap to continue",
                        style = MaterialTheme.typography.labelSmall,
                        color = scheme.primary,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
            Surface(shape = RoundedCornerShape(10.dp), color = callTint) {
                IconButton(
                    onClick = onCall,
                    enabled = !row.phone.isNullOrBlank(),
                    modifier = Modifier.size(40.dp),
                ) {
                    Icon(
                        Icons.Filled.Call,
                        contentDescription = "Call",
                        modifier = Modifier.size(20.dp),
                        tint = scheme.primary,
                    )
                }
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun CallListFeedbackSheet(
    row: CallListRow,
    initialDraft: CallListFeedbackDraft,
    brandOptions: List<String>,
    dealOptions: List<String>,
    isSaving: Boolean,
    onDraftChange: (CallListFeedbackDraft) -> Unit,
    onDismiss: () -> Unit,
    onDiscard: () -> Unit,
    onAddBrand: (String, (Boolean, List<String>) -> Unit) -> Unit,
    onAddDeal: (String, (Boolean, List<String>) -> Unit) -> Unit,
    onSave: (List<String>, String, String, String, String, (Boolean) -> Unit) -> Unit
) {
    // State keyed on row.id resets only when another row is shown; a new initialDraft for the same
    // row is ignored.
    val selectedStatuses = remember(row.id) { mutableStateOf(initialDraft.statuses) }
    // Parsed once per row; first is the business type, second the segment.
    val initialProfileNotes = remember(row.id) { parseCallProfileNotes(initialDraft.profile) }
    val businessType =
        remember(row.id) { mutableStateOf(initialProfileNotes.first) }
    val hfSegment =
        remember(row.id) { mutableStateOf(initialProfileNotes.second) }
    val selectedBrands = remember(row.id) { mutableStateOf(initialDraft.brands) }
    val selectedDeals = remember(row.id) { mutableStateOf(initialDraft.deals) }
    val note = remember(row.id) { mutableStateOf(initialDraft.note) }
    // Not keyed on row.id, so an open dialog or menu stays open if the row changes.
    val showDiscardConfirm = remember { mutableStateOf(false) }
    val businessMenuOpen = remember { mutableStateOf(false) }
    val hfSegmentMenuOpen = remember { mutableStateOf(false) }
    // Opens fully, with no half-height stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Baseline is the row's saved values, not initialDraft, so a restored unsaved draft counts as
    // dirty before any edit.
    val savedBaseline = remember(row.id) { row.toFeedbackDraft() }
    val profile = buildCallProfileNotes(businessType.value, hfSegment.value)
    val showHfSegmentDropdown =
        businessType.value == "They are currently into home furnishing business"
    val showExtendedFields =
        callProfileShowsExtendedFields(businessType.value, hfSegment.value)
    val currentDraft = CallListFeedbackDraft(
        statuses = selectedStatuses.value,
        profile = profile,
        brands = selectedBrands.value,
        deals = selectedDeals.value,
        note = note.value
    )
    val isDirty = currentDraft != savedBaseline
    // Keyed on the draft value, so it runs once on first show and again only when some field
    // changes, pushing each edit to the caller. A draft equal to the one passed in is not pushed.
    LaunchedEffect(currentDraft) {
        if (currentDraft != initialDraft) onDraftChange(currentDraft)
    }

    if (showDiscardConfirm.value) {
        AlertDialog(
            onDismissRequest = { showDiscardConfirm.value = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        showDiscardConfirm.value = false
                        onDiscard()
                    }
                ) {
                    Text("Discard")
                }
            },
            dismissButton = {
                TextButton(onClick = { showDiscardConfirm.value = false }) {
                    Text("Keep editing")
                }
            },
            title = { Text("Discard changes?") },
            text = { Text("You have unsaved edits. Close anyway?") }
        )
    }

    // Save stays blocked while the home furnishing type lacks a segment; this text must match the
    // check for showHfSegmentDropdown exactly.
    val profileBlockingSave =
        businessType.value == "They are currently into home furnishing business" && hfSegment.value == null
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState
    ) {
        CallListFeedbackSheetBody(
            row = row,
            showHfSegmentDropdown = showHfSegmentDropdown,
            showExtendedFields = showExtendedFields,
            brandOptions = brandOptions,
            selectedBrands = selectedBrands,
            isSaving = isSaving,
            onAddBrand = onAddBrand,
            dealOptions = dealOptions,
            selectedDeals = selectedDeals,
            onAddDeal = onAddDeal,
            note = note,
            isDirty = isDirty,
            profileBlockingSave = profileBlockingSave,
            // The body hands back the raw picks; they go out as the row's saved form.
            onSave = { p, statuses, ext, brands, deals, n ->
                val picked = withImplicitCalled(statuses).toList().ifEmpty { listOf("pending") }
                val brandText = if (ext) brands.sorted().joinToString(", ") else ""
                val dealText = if (ext) deals.sorted().joinToString(", ") else ""
                onSave(picked, p, brandText, dealText, n.trim()) {}
            },
            selectedStatuses = selectedStatuses,
            profile = profile,
            // The sheet closes from the save result, so a failed save leaves it open.
            onDismiss = {},
            businessType = businessType,
            businessMenuOpen = businessMenuOpen,
            hfSegment = hfSegment,
            hfSegmentMenuOpen = hfSegmentMenuOpen,
            showDiscardConfirm = showDiscardConfirm
        )
    }
}

// Selecting "called" is ignored while any status other than "pending"/"called" is selected.
// "pending" and "called" replace the selection, a selected status is removed (falling back
// to "pending"), and any other status replaces the selection.
private fun toggleStatus(selectedStatuses: MutableState<Set<String>>, key: String) {
    if (key == "called" && selectedStatuses.value.any { it !in setOf("pending", "called") }) return
    var next: Set<String> = when {
        key == "pending" -> setOf("pending")
        key == "called" -> setOf("called")
        // Dropping "pending" as well means unselecting "x" from {"x", "pending"} leaves an empty
        // set rather than a lone "pending".
        key in selectedStatuses.value -> selectedStatuses.value - key - "pending"
        else -> setOf(key)
    }
    // Only a removal can empty the set; it falls back to "pending", so nothing-selected never
    // reaches the state.
    if (key != "pending" && key != "called" && key in selectedStatuses.value && next.isEmpty()) {
        next = setOf("pending")
    }
    selectedStatuses.value = withImplicitCalled(next)
}

private fun setShowDiscardConfirm(showDiscardConfirm: MutableState<Boolean>, show: Boolean) {
    showDiscardConfirm.value = show
}

@Composable
private fun DiscardButton(onDiscard: () -> Unit, showDiscardConfirm: MutableState<Boolean>) {
    // Keyed on onDiscard so a new callback rebuilds the handler instead of reusing a stale one.
    TextButton(onClick = remember(onDiscard) {
        {
            // Hidden before onDiscard runs, so the prompt is closed even if onDiscard throws.
            setShowDiscardConfirm(showDiscardConfirm, false)
            onDiscard()
        }
    }) {
        Text("Discard")
    }
}

@Composable
private fun KeepEditingButton(showDiscardConfirm: MutableState<Boolean>) {
    TextButton(onClick = remember { { setShowDiscardConfirm(showDiscardConfirm, false) } }) {
        Text("Keep editing")
    }
}

private fun onStatusToggled(key: String, selectedStatuses: MutableState<Set<String>>) {
    toggleStatus(selectedStatuses, key)
}

@Composable
private fun statusChipLabel(label: String) {
    Text(label, style = MaterialTheme.typography.labelSmall)
}

@Composable
private fun ColumnScope.businessTypeMenu(
    businessType: MutableState<String>,
    hfSegment: MutableState<String?>,
    selectedBrands: MutableState<Set<String>>,
    selectedDeals: MutableState<Set<String>>,
    businessMenuOpen: MutableState<Boolean>
) {
    CALL_PROFILE_BUSINESS_OPTIONS.forEach { option ->
        val onClick = remember(businessType, option, hfSegment, selectedBrands, selectedDeals) {
            {
                businessTypeSelected(
                    option,
                    businessType,
                    businessMenuOpen,
                    hfSegment,
                    selectedBrands,
                    selectedDeals
                )
            }
        }
        DropdownMenuItem(
            text = { Text(option, style = MaterialTheme.typography.bodySmall, maxLines = 2) },
            onClick = onClick
        )
    }
}

private fun businessTypeSelected(
    option: String,
    businessType: MutableState<String>,
    businessMenuOpen: MutableState<Boolean>,
    hfSegment: MutableState<String?>,
    selectedBrands: MutableState<Set<String>>,
    selectedDeals: MutableState<Set<String>>
) {
    setBusinessType(businessType, option)
    setBusinessMenuOpen(businessMenuOpen, false)
    // Segment, brand and deal answers only apply to home furnishing businesses.
    if (option != "They are currently into home furnishing business") {
        setHfSegment(hfSegment, null)
        setSelectedBrands(selectedBrands, emptySet())
        setSelectedDeals(selectedDeals, emptySet())
    }
}

private fun onBusinessMenuExpandedChanged(businessMenuOpen: MutableState<Boolean>, it: Boolean) {
    setBusinessMenuOpen(businessMenuOpen, it)
}

@Composable
private fun ColumnScope.hfSegmentMenu(
    hfSegment: MutableState<String?>,
    selectedBrands: MutableState<Set<String>>,
    selectedDeals: MutableState<Set<String>>,
    hfSegmentMenuOpen: MutableState<Boolean>
) {
    CALL_PROFILE_HF_SEGMENTS.forEach { option ->
        val onClick = remember(hfSegment, option, selectedBrands, selectedDeals) {
            {
                hfSegmentSelected(
                    option,
                    hfSegment,
                    hfSegmentMenuOpen,
                    selectedBrands,
                    selectedDeals
                )
            }
        }
        DropdownMenuItem(
            text = { Text(option, style = MaterialTheme.typography.bodySmall) },
            onClick = onClick
        )
    }
}

private fun hfSegmentSelected(
    option: String,
    hfSegment: MutableState<String?>,
    hfSegmentMenuOpen: MutableState<Boolean>,
    selectedBrands: MutableState<Set<String>>,
    selectedDeals: MutableState<Set<String>>
) {
    setHfSegment(hfSegment, option)
    setHfSegmentMenuOpen(hfSegmentMenuOpen, false)
    // Brand and deal answers only apply to the bed and bath segments.
    if (option != "Bed and Bath" && option != "Both") {
        setSelectedBrands(selectedBrands, emptySet())
        setSelectedDeals(selectedDeals, emptySet())
    }
}

private fun onHfSegmentMenuExpandedChanged(hfSegmentMenuOpen: MutableState<Boolean>, it: Boolean) {
    setHfSegmentMenuOpen(hfSegmentMenuOpen, it)
}

private fun onBrandsChanged(selectedBrands: MutableState<Set<String>>, it: Set<String>) {
    setSelectedBrands(selectedBrands, it)
}

private fun onDealsChanged(selectedDeals: MutableState<Set<String>>, it: Set<String>) {
    setSelectedDeals(selectedDeals, it)
}

private fun onNoteChanged(note: MutableState<String>, it: String) {
    setNote(note, it)
}

private fun onDiscardRequested(showDiscardConfirm: MutableState<Boolean>) {
    setShowDiscardConfirm(showDiscardConfirm, true)
}

@Composable
private fun RowScope.saveButtonLabel(isSaving: Boolean) {
    Text(if (isSaving) "Saving…" else "Save feedback")
}

/**
 * Turns the pane's state into the onSave arguments.
 */
private fun callListSaveAction(
    onSave: (
        statuses: List<String>,
        callProfile: String?,
        brandsSelling: String?,
        dealsToShare: String?,
        noteContent: String?,
        onComplete: (Boolean) -> Unit
    ) -> Unit,
    profile: String,
    showExtendedFields: Boolean,
    selectedStatuses: MutableState<Set<String>>,
    selectedBrands: MutableState<Set<String>>,
    selectedDeals: MutableState<Set<String>>,
    note: MutableState<String>,
    onDismiss: () -> Unit
) {
    // Statuses go out as a list in the set's iteration order; if nothing remains after
    // withImplicitCalled, the list becomes ["pending"].
    val statuses = withImplicitCalled(getSelectedStatuses(selectedStatuses)).toList()
    // An empty status selection is saved as pending.
    val statusList = statuses.ifEmpty { listOf("pending") }
    // A blank profile is sent as null rather than as an empty string.
    val profileValue = profile.takeIf { it.isNotBlank() }
    val brands = if (showExtendedFields) {
        // Brands are sorted and joined so the same selection always yields the same text, e.g.
        // {"B", "A"} gives "A, B"; an empty set gives null, not "". When showExtendedFields is
        // false, null is sent even if brands are still selected.
        getSelectedBrands(selectedBrands).sortedBy { it }.joinToString(", ").takeIf { it.isNotEmpty() }
    } else null
    val deals = if (showExtendedFields) {
        // Deals follow the same rule as brands: sorted, joined with ", ", null when empty or when
        // extended fields are hidden.
        getSelectedDeals(selectedDeals).sortedBy { it }.joinToString(", ").takeIf { it.isNotEmpty() }
    } else null
    // A note holding only whitespace trims to empty and is sent as null.
    val noteText = getNote(note).trim().takeIf { it.isNotEmpty() }

    // The pane is dismissed only when the save reports success; on failure onDismiss is not called
    // and the entered answers stay in place.
    onSave(statusList, profileValue, brands, deals, noteText) { ok ->
        if (ok) onDismiss()
    }
}

// Read-only single-select dropdown; a placeholder value is drawn dimmed.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun CallListSingleSelectDropdown(
    label: String,
    valueText: String,
    expanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    placeholder: Boolean = false,
    modifier: Modifier = Modifier,
    menuContent: @Composable ColumnScope.() -> Unit,
) {
    // A placeholder uses this same color at 45% alpha.
    val onSurface = MaterialTheme.colorScheme.onSurface
    // The caller's modifier is chained after the scroll stop. The same connection is also set on
    // the menu, so nested scrolling from both the field and the open menu passes through
    // MenuScrollStop.
    ExposedDropdownMenuBox(
        expanded = expanded,
        onExpandedChange = onExpandedChange,
        modifier = Modifier.nestedScroll(MenuScrollStop).then(modifier),
    ) {
        // The field only shows valueText and typing is ignored. The value changes only when the
        // caller updates it from a menu item.
        OutlinedTextField(
            value = valueText,
            onValueChange = {},
            readOnly = true,
            singleLine = true,
            label = { Text(label, style = MaterialTheme.typography.labelSmall) },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded) },
            textStyle = MaterialTheme.typography.bodySmall.copy(
                color = if (placeholder) onSurface.copy(alpha = 0.45f) else onSurface,
            ),
            modifier = Modifier
                .menuAnchor(type = ExposedDropdownMenuAnchorType.PrimaryNotEditable)
                .fillMaxWidth()
                .heightIn(max = 56.dp),
            shape = RoundedCornerShape(10.dp),
        )
        // Expanded state belongs to the caller, so dismissing only reports false.
        ExposedDropdownMenu(
            expanded = expanded,
            onDismissRequest = { onExpandedChange(false) },
            modifier = Modifier.nestedScroll(MenuScrollStop),
        ) {
            // Nothing here closes the menu on a pick, so items must call onExpandedChange(false)
            // themselves.
            menuContent()
        }
    }
}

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
                Column {
                    OutlinedTextField(
                        value = newName,
                        onValueChange = { newName = it; addError = null },
                        label = { Text(dialogFieldLabel) },
                        singleLine = true,
                        enabled = !isSaving,
                    )
                    addError?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
                }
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
                    val selectedMatch = selected.firstOrNull { it.equals(option, ignoreCase = true) }
                    val isSelected = selectedMatch != null
                    DropdownMenuItem(
                        text = { Text(option) },
                        leadingIcon = if (isSelected) {
                            { Icon(Icons.Outlined.CheckCircle, contentDescription = null, tint = MaterialTheme.colorScheme.primary) }
                        } else null,
                        onClick = {
                            onSelectedChange(if (selectedMatch != null) selected - selectedMatch else selected + option)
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
            modifier = Modifier.nestedScroll(MenuScrollStop),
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

@Composable
private fun CallListCatalogDropdownEmptyLabel(emptyLabel: String) {
    Text(emptyLabel, style = MaterialTheme.typography.bodySmall)
}

private fun CallListCatalogDropdownNoOp() = Unit

@Composable
private fun CallListCatalogDropdownItemText(item: String) {
    Text(item)
}

private fun CallListCatalogDropdownToggleOption(item: String, selected: Set<String>, onSelectedChange: (Set<String>) -> Unit) = toggle(selected, onSelectedChange, item)

@Composable
private fun CallListCatalogDropdownCheck(isSelected: Boolean) {
    // Nothing is drawn when unselected, so no space is reserved where the check would appear.
    if (isSelected) {
        // A null content description leaves the check icon out of accessibility output, so the
        // icon alone does not announce the selection.
        Icon(Icons.Filled.Check, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
    }
}

private fun CallListCatalogDropdownToggleItem(item: String, selected: Set<String>, onSelectedChange: (Set<String>) -> Unit) = toggle(selected, onSelectedChange, item)

@Composable
private fun CallListCatalogDropdownLabelText(item: String) {
    Text(item, style = MaterialTheme.typography.labelSmall)
}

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
    onSaveRow: (id: Long, brings: List<String>, shopClosed: String, deal: String?, followup: String?, notes: String, done: (Boolean) -> Unit) -> Unit,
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
                                    row.townCity?.takeIf { it.isNotBlank() }?.let { append(it) }
                                    // The separator is added only if a city was already written. A
                                    // state alone has no leading dot.
                                    row.state?.takeIf { it.isNotBlank() }?.let { if (isNotEmpty()) append(" \u00b7 "); append(it) }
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
                            val phone = row.phone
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
            val rowId = feedbackTarget.id ?: return@CallListFeedbackSheet done(false)
            onSaveRow(rowId, brands, shopClosed, deal.ifBlank { null }, followup.ifBlank { null }, notes) { ok ->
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
    onAddBrand: (String, (Boolean, List<String>) -> Unit) -> Unit,
    dealOptions: List<String>,
    selectedDeals: MutableState<Set<String>>,
    onAddDeal: (String, (Boolean, List<String>) -> Unit) -> Unit,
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
                        onStatusToggled(value, selectedStatuses)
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
            valueText = businessTypeValue ?: "Select business type",
            expanded = businessMenuOpen.value,
            onExpandedChange = { businessMenuOpen.value = it },
            placeholder = businessTypeValue == null,
        ) {
            CALL_PROFILE_BUSINESS_OPTIONS.forEach { option ->
                DropdownMenuItem(
                    text = { Text(option) },
                    onClick = {
                        businessType.value = option
                        businessMenuOpen.value = false
                    },
                )
            }
        }

        // Each option sets hfSegment to the displayed text itself. Null stays flagged as an error
        // until one is picked.
        if (showHfSegmentDropdown) {
            val hfValue = hfSegment.value
            CallListSingleSelectDropdown(
                label = "Home furnishing type",
                valueText = hfValue ?: "Select category",
                expanded = hfSegmentMenuOpen.value,
                onExpandedChange = { hfSegmentMenuOpen.value = it },
                placeholder = hfValue == null,
            ) {
                CALL_PROFILE_HF_SEGMENTS.forEach { option ->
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
                fieldLabel = "Select brands",
                addNewLabel = "+ Add new brand",
                emptyLabel = "No brands yet — add one above",
                dialogTitle = "Add new brand",
                dialogFieldLabel = "Brand name",
                requiredError = "Brand name required",
                saveError = "Could not save brand. Try again.",
                options = brandOptions,
                selected = selectedBrands.value,
                onSelectedChange = { selectedBrands.value = it },
                isSaving = isSaving,
                onAddItem = onAddBrand,
            )
            CallListCatalogDropdown(
                label = "Deals in",
                hint = "Multi-select — use Add new inside the list",
                fieldLabel = "Select deals",
                addNewLabel = "+ Add new",
                emptyLabel = "No deals yet — add one above",
                dialogTitle = "Add new deal",
                dialogFieldLabel = "Deal name",
                requiredError = "Deal name required",
                saveError = "Could not save deal. Try again.",
                options = dealOptions,
                selected = selectedDeals.value,
                onSelectedChange = { selectedDeals.value = it },
                isSaving = isSaving,
                onAddItem = onAddDeal,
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

// ── State writers and readers of the feedback sheet ──────────────────────────
private fun setBusinessType(businessType: MutableState<String>, v: String) { businessType.value = v }
private fun setBusinessMenuOpen(businessMenuOpen: MutableState<Boolean>, v: Boolean) { businessMenuOpen.value = v }
private fun setHfSegment(hfSegment: MutableState<String?>, v: String?) { hfSegment.value = v }
private fun setHfSegmentMenuOpen(hfSegmentMenuOpen: MutableState<Boolean>, v: Boolean) { hfSegmentMenuOpen.value = v }
private fun setSelectedBrands(selectedBrands: MutableState<Set<String>>, v: Set<String>) { selectedBrands.value = v }
private fun setSelectedDeals(selectedDeals: MutableState<Set<String>>, v: Set<String>) { selectedDeals.value = v }
private fun setNote(note: MutableState<String>, v: String) { note.value = v }
private fun getSelectedStatuses(selectedStatuses: MutableState<Set<String>>): Set<String> = selectedStatuses.value
private fun getSelectedBrands(selectedBrands: MutableState<Set<String>>): Set<String> = selectedBrands.value
private fun getSelectedDeals(selectedDeals: MutableState<Set<String>>): Set<String> = selectedDeals.value
private fun getNote(note: MutableState<String>): String = note.value

/** Adds the item to the selection, or removes it when already picked. */
private fun toggle(selected: Set<String>, onSelectedChange: (Set<String>) -> Unit, item: String) =
    onSelectedChange(if (item in selected) selected - item else selected + item)

/** Whether a save is running, for add-new dialogs deep inside the feedback sheet. */
internal val LocalBdSaving = androidx.compose.runtime.compositionLocalOf { false }

/** The picked file's own name, or null when the provider gives none. */
internal fun resolveUploadDisplayName(context: Context, uri: Uri): String? = runCatching {
    context.contentResolver.query(uri, arrayOf(android.provider.OpenableColumns.DISPLAY_NAME), null, null, null)
        ?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
}.getOrNull()?.takeIf { it.isNotBlank() }

/** One uploaded batch in the hub: title, row count and date; tap opens it, long press asks to delete. */
@OptIn(androidx.compose.foundation.ExperimentalFoundationApi::class)
@Composable
internal fun CallListBatchItem(
    batches: List<CallListBatch>,
    scheme: ColorScheme,
    onOpenBatch: (CallListBatch) -> Unit,
    pendingDelete: MutableState<CallListBatch?>,
    index: Int,
) {
    val batch = batches[index]
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = scheme.surface,
        tonalElevation = 1.dp,
        border = BorderStroke(1.dp, scheme.outlineVariant.copy(alpha = 0.55f)),
    ) {
        Row(
            Modifier
                .combinedClickable(onClick = { onOpenBatch(batch) }, onLongClick = { setPendingDelete(pendingDelete, batch) })
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(batch.title ?: "Call list", fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(
                    listOfNotNull(batch.rowCount?.let { "$it shops" }, batch.createdAt?.take(10)).joinToString(" · "),
                    style = MaterialTheme.typography.bodySmall,
                    color = scheme.onSurface.copy(alpha = 0.6f),
                )
            }
            IconButton(onClick = { setPendingDelete(pendingDelete, batch) }) {
                Icon(Icons.Default.Delete, contentDescription = "Delete", tint = scheme.error)
            }
        }
    }
}

/** A call-list row card: the shop card, dialling from its call button and opening the feedback sheet. */
@Composable
private fun CallListRowCard(
    row: CallListRow,
    context: Context,
    feedbackDraft: CallListFeedbackDraft?,
    onOpenFeedback: () -> Unit,
) {
    CallListShopCard(
        row = row,
        hasUnsavedDraft = feedbackDraft != null,
        onCall = {
            runCatching { context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:${row.phone}"))) }
        },
        onOpen = onOpenFeedback,
    )
}
