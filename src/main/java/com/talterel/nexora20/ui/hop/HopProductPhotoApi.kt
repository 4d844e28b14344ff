package com.talterel.nexora20.ui.hop

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.io.ByteArrayOutputStream

/**
 * A product's photo on the backend (`/api/v1/hop/products/<id>/photo`) and the JPEG shrinking the
 * photo screens use before they upload a picture.
 */
object HopProductPhotoApi {
    private fun path(productId: Long) = "/api/v1/hop/products/$productId/photo"

    /** The stored photo, or null when there is none or it can't be fetched. */
    suspend fun load(token: String, productId: Long): ImageBitmap? = runCatching {
        val b = HopBinApi.bytes(token, path(productId))
        BitmapFactory.decodeByteArray(b, 0, b.size)?.asImageBitmap()
    }.getOrNull()

    suspend fun upload(token: String, productId: Long, jpg: ByteArray) =
        HopBinApi.upload(token, path(productId), jpg, "photo.jpg", "image/jpeg")

    suspend fun delete(token: String, productId: Long) = HopJsonApi.delete(token, path(productId))

    /** Re-encodes a photo as a JPEG no larger than 1280 px a side; bytes that don't decode are kept. */
    fun shrink(raw: ByteArray): ByteArray {
        val bmp = BitmapFactory.decodeByteArray(raw, 0, raw.size) ?: return raw
        val scale = minOf(1f, 1280f / maxOf(bmp.width, bmp.height))
        val scaled = if (scale < 1f) Bitmap.createScaledBitmap(
            bmp, (bmp.width * scale).toInt(), (bmp.height * scale).toInt(), true
        ) else bmp
        val out = ByteArrayOutputStream()
        scaled.compress(Bitmap.CompressFormat.JPEG, 80, out)
        return out.toByteArray()
    }
}
