package com.talterel.nexora20.ui.hop

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/** Moves the picked articles to the Recycle bin, then clears the selection and triggers a reload.
 *  The reported count is the server's "deleted" value, or the number of picked articles when
 *  the response does not carry it. */
internal suspend fun bulkDeleteArticles(
    token: String, picked: MutableState<Set<Long>>, bulkMsg: MutableState<String?>,
    selecting: MutableState<Boolean>, reload: MutableIntState
) {
    runCatching {
        // The ids come from a Set, so none are sent twice.
        HopJsonApi.post(token,"/api/v1/hop/products/bulk-delete",mapOf("ids" to picked.value.toList()))
    }.onSuccess { r ->
        val n = runCatching { i(r.asJsonObject, "deleted") }.getOrElse { picked.value.size }
        // The selection is cleared only on success; on failure the picked ids stay for a retry.
        bulkMsg.value = "$n article(s) moved to the Recycle bin"; picked.value = emptySet(); selecting.value = false; reload.intValue = reload.intValue + 1
    }.onFailure { bulkMsg.value = it.message }
}
