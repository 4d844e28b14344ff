package com.talterel.nexora20.ui.screens

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.talterel.nexora20.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Open, download and share buttons under a bill card. `busy` holds "d" while a download
// runs and "s" while a share runs; both file buttons stay disabled while either is busy.
@Composable
@OptIn(ExperimentalLayoutApi::class)
private fun FlowRowScope.BillCardActions(
    onOpen: (Long) -> Unit,
    id: Long,
    accent: Color,
    token: String?,
    note: MutableState<String?>,
    scope: CoroutineScope,
    ctx: Context,
    number: String,
    pdfPath: String,
    savedWord: String,
    busy: MutableState<String?>,
    pdfWord: String
) {
    Button(
        onClick = { onOpen(id) },
        colors = ButtonDefaults.buttonColors(containerColor = accent)
    ) {
        Text(stringResource(R.string.ask_bill_open))
    }
    OutlinedButton(
        onClick = {
            busy.value = "d"
            note.value = null
            scope.launch {
                try {
                    // The button is disabled while the token is null, but the captured value is
                    // checked again inside the coroutine.
                    val auth = token ?: return@launch
                    // A fresh document token is minted on every tap; here it is put into the URL,
                    // while sharing passes it separately.
                    val docToken = NexoraRepository().mintBillDocumentToken(auth, number)
                    val url = NexoraApi.downloadUrlWithToken(pdfPath, docToken)
                    val res = downloadToDownloadsFolder(
                        ctx,
                        DownloadRequest(
                            url = url,
                            displayName = "$number.pdf",
                            mimeType = "application/pdf"
                        )
                    )
                    // On success with no message, the note falls back to savedWord; on failure the
                    // note is res.userMessage, which clears it when that is null.
                    note.value = if (res.ok) {
                        res.userMessage ?: savedWord
                    } else {
                        res.userMessage
                    }
                } catch (e: ApiException) {
                    note.value = e.message
                } finally {
                    // Runs even when the coroutine returns early for a missing token, so both
                    // buttons are re-enabled after every tap.
                    busy.value = null
                }
            }
        },
        enabled = busy.value == null && token != null,
        border = BorderStroke(1.dp, accent)
    ) {
        // Shows the ellipsis only while this button's own action runs.
        Text(
            if (busy.value == "d") "…"
            else stringResource(R.string.ask_file_download, pdfWord),
            color = accent
        )
    }
    OutlinedButton(
        onClick = {
            busy.value = "s"
            note.value = null
            scope.launch {
                try {
                    val auth = token ?: return@launch
                    val docToken = NexoraRepository().mintBillDocumentToken(auth, number)
                    val file = com.talterel.nexora20.data.NexoraDocumentFileDownloader(
                        ctx
                    ).download(
                        url = NexoraApi.downloadUrl(pdfPath),
                        documentToken = docToken,
                        fileName = null
                    )
                    // A null file shows no share sheet and leaves the note empty.
                    if (file != null) {
                        // The context may not be an Activity, and starting an activity from a
                        // non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
                        ctx.startActivity(
                            sharePdfIntent(ctx, file.absolutePath).addFlags(
                                Intent.FLAG_ACTIVITY_NEW_TASK
                            )
                        )
                    }
                } catch (e: Exception) {
                    note.value = e.message
                } finally {
                    busy.value = null
                }
            }
        },
        enabled = busy.value == null && token != null,
        border = BorderStroke(1.dp, accent)
    ) {
        Text(
            if (busy.value == "s") "…"
            else stringResource(R.string.ask_file_share, pdfWord),
            color = accent
        )
    }
}
