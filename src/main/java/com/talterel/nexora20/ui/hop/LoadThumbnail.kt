package com.talterel.nexora20.ui.hop

import android.graphics.BitmapFactory
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.google.gson.JsonObject

internal suspend fun loadThumbnail(
    thumbs: SnapshotStateMap<String, ImageBitmap?>,
    key: String,
    s: JsonObject,
    token: String,
) {
    // A stored null also counts as loaded, so a failed fetch or decode is never retried.
    if (thumbs.containsKey(key)) return
    // A non-positive version makes no request and leaves the key absent.
    val v = i(s, "version"); if (v <= 0) return
    val bytes = fabBytes(token, "/api/v1/hop/fabrics/shades/${i(s, "id")}/files/thumb?v=$v")
    thumbs[key] = bytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size)?.asImageBitmap() }
}
