package com.talterel.nexora20.ui.screens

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
import com.talterel.nexora20.data.model.CallListRow
import com.talterel.nexora20.data.model.DailyCallArchiveDayData
import com.talterel.nexora20.data.model.DailyCallArchiveTree
import com.talterel.nexora20.data.model.DailyRetailerCallItem
import com.talterel.nexora20.data.model.DailyRetailerQa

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
