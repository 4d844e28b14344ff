package com.talterel.nexora20.ui.hop

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.core.content.FileProvider
import com.google.gson.JsonObject
import java.io.File

internal suspend fun openStaffDoc(
    token: String, staffId: Long, did: Long, d: JsonObject,
    ctx: Context, msg: MutableState<String?>, viewing: MutableState<Pair<String, ImageBitmap>?>
) {
    // A failed fetch only sets the message; no file is written and nothing is shown.
    val b = StaffDocApi.bytes(token, staffId, did) ?: run {
        msg.value = "Could not open"
        return
    }
    // Anything not a PDF is decoded as an image; bytes that fail to decode show nothing and set no
    // message.
    if (d.str("mime") == "application/pdf") {
        val dir = File(ctx.cacheDir, "ai-scan").apply { mkdirs() }
        // One cache file per document id, so reopening the same document overwrites it.
        val f = File(dir, "staffdoc_$did.pdf")
        f.writeBytes(b)
        val u = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", f)
        runCatching {
            // NEW_TASK allows starting from a non-Activity context; the read grant lets the viewer
            // open the FileProvider URI.
            ctx.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(u, "application/pdf")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION))
        }.onFailure { msg.value = "No PDF viewer on this phone" }
    } else BitmapFactory.decodeByteArray(b, 0, b.size)?.let { viewing.value = d.str("kind_label") to it.asImageBitmap() }
}
