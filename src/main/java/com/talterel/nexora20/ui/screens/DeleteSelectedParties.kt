package com.talterel.nexora20.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.talterel.nexora20.NexoraAppGraph
import com.talterel.nexora20.ui.hop.HopJsonApi
import com.talterel.nexora20.ui.viewmodels.AuthViewModel

/** Bulk-deletes the selected customers and vendors; parties still in use are kept. */
internal suspend fun deleteSelectedParties(
    context: Context,
    custIds: List<Long>,
    supIds: List<Long>,
    vm: AuthViewModel,
    partyDelMsg: MutableState<String>,
    partySel: MutableState<Set<Long>?>,
) {
    val token = NexoraAppGraph.tokenManager(context).peekAccessToken()
        ?: run {
            partyDelMsg.value = "Log in again"
            return
        }
    var skipped = false
    var err: String? = null
    listOf(
        "/api/v1/hop/customers/bulk-delete" to custIds,
        "/api/v1/hop/vendors/bulk-delete" to supIds
    ).filter { (_, ids) -> ids.isNotEmpty() }.forEach { (path, ids) ->
        try {
            HopJsonApi.post(token, path, mapOf("ids" to ids))
        } catch (e: Throwable) {
            // A failure whose message contains "in use" (any case) only marks parties as kept. Any
            // other failure's message is shown instead, and a later request's message replaces an
            // earlier one.
            if (e.message?.contains("in use", true) == true) skipped = true else err = e.message
        }
    }
    partyDelMsg.value =
        err ?: if (skipped) "Deleted \u2014 parties that already have bills were kept" else "Deleted"
    // The selection is cleared and both lists reloaded even when a request failed.
    partySel.value = null
    vm.fetchCustomers(false)
    vm.fetchHopVendors(false)
}
