package com.talterel.nexora20.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.unit.dp
import com.talterel.nexora20.data.model.CallListRow
import com.talterel.nexora20.ui.util.menuScrollStop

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
        modifier = Modifier.nestedScroll(menuScrollStop).then(modifier),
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
            modifier = Modifier.nestedScroll(menuScrollStop),
        ) {
            menuContent()
        }
    }
}
