package com.talterel.nexora20.ui.screens

import android.content.Context

import androidx.compose.runtime.State

import com.talterel.nexora20.ui.viewmodels.AuthViewModel
import com.talterel.nexora20.util.DownloadNotifier

fun saveDsrExport(
    dsrExportBytes: State<Pair<String, ByteArray>?>,
    context: Context,
    viewModel: AuthViewModel,
    clear: () -> Unit = viewModel::clearDsrExport
) {
    // Does nothing while no export is pending.
    dsrExportBytes.value?.let { (filename, bytes) ->
        try {
            val uri = DownloadNotifier.saveToDownloads(
                context,
                filename,
                bytes,
                "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
            )
            // A null URI means the save failed without throwing.
            if (uri != null) {
                viewModel.showSnackbar("Saved to Downloads: $filename")
            } else {
                viewModel.showSnackbar("Could not save Excel")
            }
        } catch (e: Exception) {
            viewModel.showSnackbar("Save error: ${e.message}")
        } finally {
            // Cleared even after an error, so the same bytes are never saved twice.
            clear()
        }
    }
}
