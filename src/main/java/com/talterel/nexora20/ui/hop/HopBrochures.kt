package com.talterel.nexora20.ui.hop

import android.content.Context
import androidx.compose.runtime.MutableState
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** A JSON true (or "1"); false when missing or anything else. */
internal fun b(o: JsonElement, k: String): Boolean =
    (o as? JsonObject)?.get(k)?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.let { if (it.isBoolean) it.asBoolean else it.asString == "1" } == true

/** Catalogue files on the phone: the cover and the file itself of each brochure, fetched once. */
object BrochureCache {
    private fun dir(ctx: Context) = File(ctx.cacheDir, "brochures").apply { mkdirs() }

    private fun fileOf(ctx: Context, row: JsonObject, kind: String): File {
        val ext = if (kind == "view" && s(row, "mime") == "application/pdf") "pdf" else "img"
        return File(dir(ctx), "${i(row, "id")}_$kind.$ext")
    }

    /** The cached file, downloaded from `/api/v1/hop/brochures/<id>/<kind>` when not held yet. */
    suspend fun fetch(ctx: Context, token: String, row: JsonObject, kind: String): File? {
        val f = fileOf(ctx, row, kind)
        if (f.exists() && f.length() > 0) return f
        return runCatching {
            val bytes = HopBinApi.bytes(token, "/api/v1/hop/brochures/${i(row, "id")}/$kind")
            withContext(Dispatchers.IO) { f.writeBytes(bytes) }
            f
        }.getOrNull()
    }

    fun drop(ctx: Context, id: Int) {
        dir(ctx).listFiles()?.filter { it.name.startsWith("${id}_") }?.forEach { it.delete() }
    }
}

/** Uploads a catalogue file with its name and brand; returns the saved row. */
internal suspend fun uploadBrochure(
    token: String, fname: String, mime: String, bytes: ByteArray, name: String, brand: String,
): JsonObject = HopBinApi.upload(token, "/api/v1/hop/brochures", bytes, fname, mime, mapOf("name" to name, "brand" to brand))

/** Fetches a brochure and shows it: a PDF in [showPdf], anything else in [showImage]. */
internal fun CoroutineScope.open(
    busy: MutableState<Boolean>, err: MutableState<String?>, ctx: Context, token: String,
    showPdf: MutableState<Pair<File, String>?>, showImage: MutableState<Pair<File, String>?>, row: JsonObject,
) {
    launch {
        busy.value = true
        val f = BrochureCache.fetch(ctx, token, row, "view")
        val name = s(row, "name").orEmpty()
        when {
            f == null -> err.value = "Could not open"
            f.name.endsWith(".pdf") -> showPdf.value = f to name
            else -> showImage.value = f to name
        }
        busy.value = false
    }
}
