package com.talterel.nexora20.ui.screens

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.UploadFile
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.talterel.nexora20.data.model.CallListBatch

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
    val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return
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
    ) { CallListRetailerCountBarContent(matching, scheme, listTotal, filtersActive, regionScoped, pendingQueue) }
}
