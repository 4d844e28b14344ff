package com.talterel.nexora20.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.talterel.nexora20.data.model.CallListBatch
import com.talterel.nexora20.ui.theme.NxSpace
import com.talterel.nexora20.ui.util.AlertDialog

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
    ) { uri -> uploadPickedFile(context, onUpload, uri) }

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
            UploadButtonContent(isSaving)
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
                callListItems(batches, scheme, onOpenBatch, pendingDelete)
            }
        }
    }

    // Placed outside the Column so the dialog overlays the whole pane. It is shown only while a
    // batch is pending, and dismissing it clears that batch.
    pendingDeleteBatch(pendingDelete)?.let { batch ->
        AlertDialog(
                onDismissRequest = { clearPendingDelete(pendingDelete) },
                confirmButton = { ConfirmDeleteButton(batch, onDeleteBatch, pendingDelete) },
                dismissButton = { CancelDeleteButton(pendingDelete) },
                title = { DeleteDialogTitle() },
                text = { DeleteDialogText(batch) }
            )
    }
}
