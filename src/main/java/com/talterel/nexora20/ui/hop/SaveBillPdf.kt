package com.talterel.nexora20.ui.hop

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState
import com.talterel.nexora20.util.HopDocPdfExporter

/** Saves one PDF copy to Downloads and opens it. */
suspend fun saveBillPdf(tok: String, txnId: Long, id: String, ctx: Context, msg: MutableState<String?>) = runCatching {
    val bytes = HopBinApi.bytes(tok, "/api/v1/hop/party-transactions/$txnId/copies/$id")
    // A null URI is turned into an exception so the failure path reports it.
    val uri = HopDocPdfExporter.saveToDownloads(ctx, "Supplier_bill_$txnId.pdf", bytes)
        ?: throw Exception("Could not save the PDF")
    // The read-grant flag lets the viewer app open the URI. A missing viewer also ends up in msg.
    ctx.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/pdf")
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
}.onFailure { e -> msg.value = e.message }
