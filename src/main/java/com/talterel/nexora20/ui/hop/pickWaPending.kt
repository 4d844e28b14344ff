package com.talterel.nexora20.ui.hop

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun pickWaPending(ctx: Context, uris: List<Uri>): WaPending? = withContext(Dispatchers.IO) {
    // Any exception from WaPick.take becomes null, which runHopWaPicker reports as an unusable
    // pick.
    runCatching { WaPick.take(ctx, uris) }.getOrNull()
}
