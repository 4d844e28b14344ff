package com.talterel.nexora20.ui.hop

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import java.io.IOException

/**
 * Save (add or edit) a note. Queues offline when a *new* note can't reach
 * the network, and uploads pending photos to the new note.
 */
internal suspend fun saveHopNote(
    noteCtx: Context,
    isNew: Boolean,
    payload: Map<String, Any?>,
    onDone: () -> Unit,
    pendingPhotos: MutableState<List<ByteArray>>,
    title: MutableState<String>,
    body: MutableState<String>,
    busy: MutableState<Boolean>,
    token: String, n: JsonObject, fErr: MutableState<String?>,
) {
                        // Only new notes are queued offline; edits always go to the network and
                        // show an error on failure.
                        if (isNew && !HopOffline.isOnline(noteCtx)) {
                            // Queue label is the title, or the first 30 characters of the body
                            // when the title is blank.
                            HopOffline.enqueueNote(
                                noteCtx, payload, pendingPhotos.value,
                                "Note \u00b7 ${title.value.ifBlank { body.value.take(30) }}",
                            )
                            Toast.makeText(
                                noteCtx,
                                "No internet — note kept on the phone. It will be sent by itself.",
                                Toast.LENGTH_LONG,
                            ).show()
                            // The early return skips the final busy reset, so it is cleared here.
                            busy.value = false
                            onDone()
                            return
                        }
                        var posted = false
                        runCatching {
                            // Edits patch the existing note by the id of n, which is not read for
                            // new notes.
                            val saved = if (isNew) HopJsonApi.post(token, "/api/v1/hop/notes", payload)
                            else HopJsonApi.patch(token, "/api/v1/hop/notes/${n.get("id").asLong}", payload)
                            posted = true
                            // Photos upload only when the reply is a JSON object carrying an id;
                            // otherwise they are not sent.
                            val newId = saved.takeIf { it.isJsonObject }
                                ?.asJsonObject?.get("id")?.asLong
                            // Upload the photos taken before saving.
                            if (isNew && newId != null) pendingPhotos.value.forEach { p ->
                                HopNotePhotoApi.upload(token, newId, p)
                            }
                        }.onSuccess {
                            Toast.makeText(
                                noteCtx,
                                if (isNew) "✓ Note saved" else "✓ Note updated",
                                Toast.LENGTH_SHORT,
                            ).show()
                            // The success toast is shown only after any photo uploads have also
                            // finished without throwing.
                            onDone()
                        }.onFailure { e ->
                            // No internet → keep the note on the phone and
                            // let it go by itself (new notes only).
                            if (isNew && !posted && (e is IOException || !HopOffline.isOnline(noteCtx))) {
                                HopOffline.enqueueNote(
                                    noteCtx, payload, pendingPhotos.value,
                                    "Note \u00b7 ${title.value.ifBlank { body.value.take(30) }}",
                                )
                                Toast.makeText(
                                    noteCtx,
                                    "No internet — note kept on the phone. It will be sent by itself.",
                                    Toast.LENGTH_LONG,
                                ).show()
                                onDone()
                            } else {
                                // The form stays open with the message, since onDone is not
                                // called.
                                fErr.value = e.message
                            }
                        }
                        // Reached after both success and failure, so the form never stays busy.
                        busy.value = false
}
