package com.talterel.nexora20.ui.hop

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.runtime.mutableStateOf
import com.google.gson.JsonObject
import com.talterel.nexora20.NexoraAppGraph
import java.io.ByteArrayOutputStream

object HopFeedback {
    val badge = mutableStateOf(0)
    val waiting = mutableStateOf(0)
    val urgent = mutableStateOf(0)
    val isCare = mutableStateOf(false)
    val openGrievances = mutableStateOf(false)

    suspend fun refreshBadge(ctx: Context) {
        // Without a token, or when the request fails, the previous counts stay unchanged.
        val tok = NexoraAppGraph.tokenManager(ctx).peekAccessToken() ?: return
        runCatching { HopJsonApi.get(tok, "/api/v1/hop/feedback/counts").asJsonObject }
            .onSuccess { o ->
                badge.value = (int(o, "replies") ?: 0) + (int(o, "new") ?: 0)
                isCare.value = o.get("is_founder")?.asBoolean == true
                val arr = o.getAsJsonArray("waiting_items")
                val items = arr?.map { it.asJsonObject } ?: emptyList()
                waiting.value = items.size
                urgent.value = items.count { str(it, "priority") == "urgent" }
            }
    }

    fun jpeg(bmp: Bitmap?): ByteArray? = runCatching {
        // The lambda is inline, so this returns null from jpeg itself.
        if (bmp == null) return null
        val max = 1280
        // Never upscales; a 4000x3000 bitmap gets scale 0.32 and becomes 1280x960.
        val scale = minOf(1f, max.toFloat() / maxOf(bmp.width, bmp.height))
        val scaled = if (scale < 1f) Bitmap.createScaledBitmap(
            bmp, (bmp.width * scale).toInt(), (bmp.height * scale).toInt(), true
        ) else bmp
        val baos = ByteArrayOutputStream()
        scaled.compress(Bitmap.CompressFormat.JPEG, 80, baos)
        baos.toByteArray()
    }.getOrNull()

    fun screenshot(ctx: Context): ByteArray? = runCatching {
        var c: Context? = ctx
        // Activity is itself a ContextWrapper, so the loop stops there; otherwise it unwraps base
        // contexts until none is left.
        while (c is ContextWrapper && c !is Activity) c = c.baseContext
        val act = c as? Activity ?: return null
        val view = act.window.decorView.rootView
        val w = view.width
        val h = view.height
        // A view not yet laid out reports zero size, and createBitmap rejects zero dimensions.
        if (w <= 0 || h <= 0) return null
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bmp))
        jpeg(bmp)
    }.getOrNull()

    suspend fun send(ctx: Context, kind: String, text: String, screen: String, shot: ByteArray?): JsonObject {
        val tok = NexoraAppGraph.tokenManager(ctx).peekAccessToken() ?: throw Exception("Log in again")
        val fields = mapOf(
            "kind" to kind,
            "text" to text.trim(),
            "screen" to screen,
            "app_version" to "2.0.489086"
        )
        return if (shot != null) HopBinApi.upload(tok, "/api/v1/hop/feedback", shot,
            "screen.jpg", "image/jpeg", fields)
            else HopJsonApi.post(tok, "/api/v1/hop/feedback", fields).let {
                // A response that is not an object yields an empty JsonObject rather than
                // throwing.
                if (it.isJsonObject) it.asJsonObject else JsonObject() }
    }
}

/** A whole-number field of [o]; null when missing or not a number. */
private fun int(o: JsonObject, k: String): Int? =
    o.get(k)?.takeIf { it.isJsonPrimitive }?.asString?.toDoubleOrNull()?.toInt()
