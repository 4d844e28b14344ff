package com.talterel.nexora20.ui.hop

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Runs a WhatsApp import in the background, outside any screen, and reports it through
 * [WaProgress]: the step being done while uploading, then how many screenshots the server still
 * has to read. A failure lands in [WaProgress.error].
 */
object WaUpload {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    fun start(ctx: Context, p: WaPending) {
        val app = ctx.applicationContext
        WaProgress.error.value = null
        WaProgress.uploading.value = "Uploading ${p.chat}…"
        scope.launch {
            runCatching { WaImport.run(app, p, queue = true) { WaProgress.uploading.value = it } }
                .onSuccess { d ->
                    WaProgress.setTotal(app, num(d, "queued").toInt())
                    WaProgress.waiting.intValue = num(d, "waiting").toInt()
                    WaLedgerState.reload.intValue++
                }
                .onFailure { WaProgress.error.value = it.message ?: "Upload failed" }
            WaProgress.uploading.value = null
        }
    }
}
