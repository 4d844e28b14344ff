package com.talterel.nexora20.ui.hop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

/** Calls the AI BOM suggester and replaces the draft lines with the result. */
internal suspend fun loadBomSuggestion(
    token: String, id: Long, lines: SnapshotStateList<BomLine>,
    note: MutableState<String?>, busy: MutableState<Boolean>,
) {
    // On failure the old draft lines stay as they were; only a successful response clears them.
    runCatching { hopSendJson(token, "POST", "/api/v1/hop/products/$id/bom/ai-suggest").asJsonObject }
        .onSuccess { o ->
            lines.clear()
            o.getAsJsonArray("raw").forEach { e ->
                val r = e.asJsonObject
                lines.add(BomLine(
                    r.get("raw_product_id").asLong, s(r, "name").orEmpty(),
                    num(d(r, "qty")), s(r, "why").orEmpty(),
                ))
            }
            // A missing list leaves miss empty, so no suffix is added to the note.
            val miss = o.getAsJsonArray("not_in_items")
                ?.joinToString(", ") { s(it.asJsonObject, "name").orEmpty() }.orEmpty()
            note.value = s(o, "note").orEmpty() +
                if (miss.isNotBlank()) " Not in your items yet: $miss." else ""
        }
        .onFailure { note.value = it.message }
    // Cleared after either outcome.
    busy.value = false
}
