package com.talterel.nexora20.ui.hop

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.google.gson.JsonObject

/** Assign the picked articles to a company in one POST; on success clears the
 *  selection, leaves selection mode and bumps the reload counter. */
suspend fun assignArticlesToCompany(token: String, company: JsonObject, picked: MutableState<Set<Long>>,
                                    bulkMsg: MutableState<String?>, selecting: MutableState<Boolean>,
                                    reload: MutableIntState) {
    // Any thrown failure skips the success block, so the selection and selection mode stay as they
    // were and the user can retry.
    runCatching {
        HopJsonApi.post(token, "/api/v1/hop/dist/articles/assign-company",
            mapOf("ids" to picked.value.toList(), "vendor_id" to i(company, "id")))
    }.onSuccess {
        // The count must be read before the next line empties the selection, or the message would
        // always report zero.
        bulkMsg.value = "${picked.value.size} article(s) now under ${s(company, "company")}"
        picked.value = emptySet(); selecting.value = false; reload.intValue += 1
    }.onFailure { bulkMsg.value = it.message }
}
