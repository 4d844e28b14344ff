package com.talterel.nexora20.ui.hop

import android.content.Context
import androidx.compose.runtime.MutableState
import com.talterel.nexora20.util.DownloadNotifier
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Downloads the named server backup and saves it to the device's Downloads folder.
 */
internal class SaveBackupToDownloadsCoroutine(
    private val context: Context,
    private val name: String,
    private val token: String,
    private val msgState: MutableState<String?>,
    private val busyState: MutableState<Boolean>
) {
    suspend fun run() {
            runCatching {
                // The download call blocks, so it runs on the IO dispatcher.
                val bytes = withContext(Dispatchers.IO) {
                    DownloadBackupBytesCoroutine(name, token).run()
                }
                // Any throw from the download, the channel setup or the save lands in onFailure.
                DownloadNotifier.ensureChannel(context)
                // No extension is added: name "daily" is saved as "nexora_backup_daily".
                DownloadNotifier.saveToDownloads(
                    context, "nexora_backup_$name", bytes, "application/octet-stream"
                )
            }.onSuccess { msgState.value = "Saved to Downloads" }
                .onFailure { msgState.value = it.message }
            // Cleared after both success and failure.
            busyState.value = false
        
    }
}
