package com.talterel.nexora20.ui.hop

import android.content.Context
import androidx.compose.runtime.MutableState
import com.talterel.nexora20.util.DownloadNotifier
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Download the backup and save it into the system Downloads folder.
suspend fun saveBackupToDownloads(context: Context, token: String, backupMsg: MutableState<String?>) {
    runCatching {
        // The call blocks on execute, so it runs on the IO dispatcher.
        val bytes = withContext(Dispatchers.IO) { fetchBackupBytes(token) }
        // The name carries only the ISO date, so backups saved on the same day share a name.
        val fileName = "nexora_backup_${LocalDate.now()}.kunwar"
        DownloadNotifier.ensureChannel(context)
        DownloadNotifier.saveToDownloads(context, fileName, bytes, "application/octet-stream")
        // The file name is returned for the success message.
        fileName
    }.onSuccess { file -> backupMsg.value = "Saved to Downloads: $file" }
     .onFailure { backupMsg.value = it.message }
}
