package com.talterel.nexora20.ui.screens

import android.content.Context
import android.widget.Toast
import com.google.gson.JsonObject
import com.talterel.nexora20.util.CiFileOpener

internal suspend fun openCreditNoteFile(n: JsonObject, context: Context, id: Long?) {
    val ext = s(n, "file_type") ?: "pdf"
    val err = CiFileOpener.openServerFile(
        context,
        "/api/v1/distributor-ledger/credit-notes/$id/file",
        "cn_$id.$ext",
        if (ext == "pdf") "application/pdf" else "image/*",
        "Credit note file not found."
    )
    if (err != null) Toast.makeText(context, err, Toast.LENGTH_SHORT).show()
}

private fun s(o: JsonObject?, key: String): String? =
    o?.get(key)?.takeIf { !it.isJsonNull && it.isJsonPrimitive }?.asString?.takeIf { it.isNotBlank() }
