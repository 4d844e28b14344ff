package com.talterel.nexora20.ui.hop

import android.content.Context
import androidx.compose.runtime.MutableState

/** Send everything held offline; shows the result, or a notice that it will be sent later on failure. */
suspend fun flushHopOffline(ctx: Context, msg: MutableState<String?>) {
    // Every exception gives the same notice and its message is dropped.
    msg.value = runCatching { "Sent ${HopOffline.flush(ctx)}" }
        .getOrElse { "Still no internet — will send later" }
}
