package com.talterel.nexora20.ui.hop

import android.graphics.BitmapFactory
import com.google.gson.JsonObject
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import kotlinx.coroutines.tasks.await

/**
 * Turns a product photo into prefilled fields. Two steps:
 *
 *  1. **ML Kit Barcode (on-device)** runs on the phone; a retail EAN/UPC it finds is passed to the
 *     backend as a hint. If scanning fails we quietly go on without a local barcode.
 *
 *  2. **Backend** — `read-photo` (structured draft) or `match-photo` (catalog candidates),
 *     uploaded through [HopBinApi].
 *
 * Barcode scanning is best-effort and swallows failures.
 */
object HopPhotoProduct {

    /** A barcode decoded locally (EAN-8/13, UPC-A/E). Null if absent, too short, or scanning fails. */
    suspend fun eanOnPhone(jpeg: ByteArray): String? {
        return try {
            // Bytes that don't decode as an image give null from decodeByteArray and skip
            // scanning.
            val bmp = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size) ?: return null
            val barcodes = BarcodeScanning.getClient().use { it.process(InputImage.fromBitmap(bmp, 0)).await() }
            val formats = setOf(
                Barcode.FORMAT_EAN_13, Barcode.FORMAT_EAN_8, Barcode.FORMAT_UPC_A, Barcode.FORMAT_UPC_E,
            )
            // Take the first retail barcode; keep its digits only, and require at least 8 of them.
            barcodes.firstOrNull { it.format in formats }?.rawValue
                ?.filter { it.isDigit() }?.takeIf { it.length >= 8 }
        } catch (_: Throwable) {
            // Scanning failed — not an error, just no local barcode.
            null
        }
    }

    /** Read a photo into a draft record (`fields`, `gst`). Passes any locally decoded EAN as a hint. */
    suspend fun read(token: String, jpeg: ByteArray): JsonObject {
        val ean = eanOnPhone(jpeg)
        // With no local barcode the upload carries no ean field at all.
        val form = if (ean != null) mapOf("ean" to ean) else emptyMap()
        return HopBinApi.upload(
            token, "/api/v1/hop/products/read-photo", jpeg, "photo.jpg", "image/jpeg", form,
        )
    }

    /** Match a photo against the shop's catalog. Returns the candidates (`matches` array). */
    suspend fun match(token: String, jpeg: ByteArray): List<JsonObject> {
        val r = HopBinApi.upload(token, "/api/v1/hop/products/match-photo", jpeg, "photo.jpg", "image/jpeg")
        // A response without a "matches" array yields an empty list.
        return r.getAsJsonArray("matches")?.map { it.asJsonObject } ?: emptyList()
    }

    /**
     * Map a read-photo draft onto the `prefill` object the create form understands, so reading a
     * photo drops the details into a half-typed form.
     */
    fun prefill(r: JsonObject): JsonObject {
        val f = r.get("fields") as? JsonObject ?: JsonObject()
        val p = JsonObject()
        // name is always set, even when empty.
        p.addProperty("name", f.s("name"))
        if (f.s("category").isNotEmpty()) p.addProperty("category", f.s("category"))
        // mrp is kept only when it is a JSON number or numeric string that is above zero, so
        // "49.5" becomes 49.5 while "abc", 0 or a negative value leave it out. gst_pct below has
        // no such floor and keeps 0.
        f.get("mrp")?.takeIf { !it.isJsonNull && it.isJsonPrimitive }
            ?.let { runCatching { it.asDouble }.getOrNull() }?.let {
                if (it > 0) p.addProperty("mrp", it)
            }
        if (f.s("hsn").isNotEmpty()) p.addProperty("hsn", f.s("hsn"))
        if (f.s("ean").isNotEmpty()) p.addProperty("barcode", f.s("ean"))
        if (f.s("unit").isNotEmpty()) p.addProperty("unit", f.s("unit"))
        (r.get("gst") as? JsonObject)?.get("gst_pct")?.takeIf { !it.isJsonNull && it.isJsonPrimitive }
            ?.let { runCatching { it.asDouble }.getOrNull() }?.let { p.addProperty("gst_pct", it) }
        // Descriptive attributes go under "details" with capitalised labels.
        val details = JsonObject()
        for (k in listOf("brand", "size", "design", "colour", "material")) {
            // For example, "colour" becomes the label "Colour".
            if (f.s(k).isNotEmpty()) details.addProperty(k.replaceFirstChar { it.uppercase() }, f.s(k))
        }
        if (details.size() > 0) p.add("details", details)
        return p
    }

    /**
     * A missing key or a JSON null reads as "", and values are trimmed, so whitespace-only fields
     * count as empty everywhere above.
     */
    private fun JsonObject.s(k: String) = get(k)?.takeIf { !it.isJsonNull }?.asString?.trim().orEmpty()
}
