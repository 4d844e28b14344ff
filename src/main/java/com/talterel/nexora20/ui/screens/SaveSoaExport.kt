package com.talterel.nexora20.ui.screens

import android.content.Context

import androidx.compose.runtime.State

import com.talterel.nexora20.ui.viewmodels.AuthViewModel
import com.talterel.nexora20.util.DownloadNotifier

internal suspend fun saveSoaExport(
    context: Context,
    viewModel: AuthViewModel,
    soaExportBytes: State<Pair<String, ByteArray>?>
) {
    // Does nothing when no export is pending.
    soaExportBytes.value?.let { (name, bytes) ->
        try {
            val dest = DownloadNotifier.saveToDownloads(
                context, name, bytes,
                "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
            )
            // A null destination means the save failed without throwing.
            if (dest != null) viewModel.showSnackbar("Saved to Downloads: $name")
            else viewModel.showSnackbar("Could not save statement")
        } catch (e: Exception) {
            viewModel.showSnackbar("Save error: ${e.message}")
        } finally {
            // Clears the pending export on success, failure and exception alike.
            viewModel.clearSoaExport()
        }
    };
}
