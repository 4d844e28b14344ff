package com.talterel.nexora20.ui.hop

import com.google.gson.JsonObject

/** Photos on a note (`/api/v1/hop/notes/<id>/photos`); each call returns the note as it now stands. */
object HopNotePhotoApi {
    private fun path(noteId: Long) = "/api/v1/hop/notes/$noteId/photos"

    suspend fun upload(token: String, noteId: Long, jpg: ByteArray): JsonObject =
        HopBinApi.upload(token, path(noteId), jpg, "photo.jpg", "image/jpeg")

    suspend fun remove(token: String, noteId: Long, photoId: String): JsonObject =
        HopJsonApi.delete(token, "${path(noteId)}/$photoId").let { if (it.isJsonObject) it.asJsonObject else JsonObject() }
}
