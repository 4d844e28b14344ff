package com.talterel.nexora20.ui.hop

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.graphics.ImageBitmap
import com.google.gson.JsonObject

/** Remove one copy (closes the full view + reloads); on failure shows the message and closes the full view. */
suspend fun deleteBillCopy(tok: String, txnId: Long, id: String, thumbs: SnapshotStateMap<String, ImageBitmap?>, full: MutableState<JsonObject?>, reload: MutableIntState, msg: MutableState<String?>) {
    // On success the cached thumbnail is dropped and the reload counter bumps so observers
    // re-fetch. On failure the thumbnail stays but the full view still closes.
    runCatching { HopJsonApi.delete(tok, "/api/v1/hop/party-transactions/$txnId/copies/$id") }
        .onSuccess { thumbs.remove(id); full.value = null; reload.intValue = reload.intValue + 1 }
        .onFailure { e -> msg.value = e.message; full.value = null }
}
