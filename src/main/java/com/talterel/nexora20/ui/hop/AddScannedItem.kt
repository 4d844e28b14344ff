package com.talterel.nexora20.ui.hop

import android.content.Context

import androidx.compose.runtime.MutableState

import com.google.gson.JsonObject

import kotlin.Pair

import kotlinx.coroutines.CoroutineScope

/** Add this scan's item (if any) to the seed list, then start a new scan
 *  that continues from that list. */
suspend fun addScannedItem(item: JsonObject?, seed: List<HopBarcodeScan.ScanCount>,
                           code: String, token: String, ctx: Context,
                           scope: CoroutineScope,
                           editing: MutableState<JsonObject?>, bulkMsg: MutableState<String?>,
                           scanResult: MutableState<JsonObject?>,
                           addFor: MutableState<Pair<String, List<HopBarcodeScan.ScanCount>>?>) {
    // A scan that found nothing adds no entry. A found item is appended with count 1 under this
    // code after the existing seed entries, so earlier entries keep their order.
    startScan(token, ctx, scope, editing, bulkMsg, scanResult, addFor,
        seed + if (item != null) listOf(HopBarcodeScan.ScanCount(code, 1, item)) else emptyList())
}
