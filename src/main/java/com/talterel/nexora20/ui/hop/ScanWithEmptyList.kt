package com.talterel.nexora20.ui.hop

import android.content.Context

import androidx.compose.runtime.MutableState

import com.google.gson.JsonObject

import kotlin.Pair

import kotlinx.coroutines.CoroutineScope

/** Starts a barcode scan with an empty list of existing counts. */
internal suspend fun startScanWithEmptyList(
    token: String, ctx: Context, scope: CoroutineScope, editing: MutableState<JsonObject?>,
    bulkMsg: MutableState<String?>, scanResult: MutableState<JsonObject?>,
    addFor: MutableState<Pair<String, List<HopBarcodeScan.ScanCount>>?>
) = startScan(token, ctx, scope, editing, bulkMsg, scanResult, addFor, emptyList())
