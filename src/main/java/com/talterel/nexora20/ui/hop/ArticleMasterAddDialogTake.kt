package com.talterel.nexora20.ui.hop

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject

internal suspend fun articleMasterAddDialogTake(
    token: String,
    jpg: ByteArray,
    photo: MutableState<ByteArray>,
    barcode: String,
    form: MutableState<JsonObject>,
    msg: MutableState<String?>,
    busy: MutableState<Boolean>
) {
    // The photo and form change only if the read succeeds; a failure keeps both.
    runCatching { HopPhotoProduct.read(token, jpg) }
        .onSuccess { ai ->
            photo.value = jpg
            // The captured barcode always wins over what the photo read gave.
            val f = HopPhotoProduct.prefill(ai).apply {
                addProperty("barcode", barcode)
            }
            form.value = f
            msg.value = null
        }
        .onFailure {
            // Falls back to manual entry so the form is never blocked on the read.
            msg.value =
                "${it.message ?: "Could not read the photo"} \u2014 type the details instead."
        }
    // Cleared whichever way the read ends.
    busy.value = false
}
