package com.talterel.nexora20.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.talterel.nexora20.ui.hop.HopJsonApi

suspend fun submitLinkPayments(
    tok: String?,
    billId: Long,
    pick: SnapshotStateMap<Long, String>,
    onReload: () -> Unit,
    open: MutableState<Boolean>,
    err: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    val t = tok ?: ""
    runCatching {
        val links =
            pick.mapNotNull { (k, v) ->
                val amt = v.toDoubleOrNull() ?: return@mapNotNull null
                // The negated test also rejects NaN, because NaN > 0.0 is false. Zero, negative
                // and unparsable amounts are skipped.
                if (!(amt > 0.0)) return@mapNotNull null
                mapOf("payment_txn_id" to k, "amount" to amt)
            }
        HopJsonApi.post(
            t,
            "/api/v1/hop/party-transactions/$billId/link-payments",
            mapOf("links" to links),
        )
    }.onSuccess {
        // open is cleared only on success.
        open.value = false
        onReload()
    }.onFailure {
        err.value = it.message
    }
    // busy is cleared whether the post succeeded or failed.
    busy.value = false
}
