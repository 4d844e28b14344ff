package com.talterel.nexora20.ui.hop

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject

/**
 * Post a comment (or plan) on the open note. Clears the draft and bumps
 * `reload`.
 */
internal suspend fun postHopNoteComment(
    token: String,
    n: JsonObject,
    reply: MutableState<String>,
    replyBy: MutableState<String>,
    asPlan: MutableState<Boolean>,
    viewing: MutableState<JsonObject?>,
    reload: MutableIntState,
    err: MutableState<String?>,
) {
                        // Author falls back to "User" when blank; the checkbox picks kind "plan"
                        // or "comment".
                        runCatching {
                            HopJsonApi.post(
                                token,
                                "/api/v1/hop/notes/${n.get("id").asLong}/comments",
                                mapOf(
                                    "text" to reply.value.trim(),
                                    "by" to replyBy.value.trim().ifBlank { "User" },
                                    "kind" to if (asPlan.value) "plan" else "comment",
                                ),
                            ).asJsonObject
                        }.onSuccess {
                            // The open view is replaced by the object the server returns.
                            viewing.value = it
                            // Draft and plan flag are cleared only on success; a failure keeps
                            // them for retry.
                            reply.value = ""
                            asPlan.value = false
                            reload.intValue++
                        }.onFailure { err.value = it.message }
}
