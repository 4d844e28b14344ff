package com.talterel.nexora20.ui.hop

import androidx.compose.runtime.MutableState

/** Sends the chosen PDF/image to the AI, then pre-fills the number, date, amount, and items. */
internal suspend fun readBillIntoForm(
    token: String,
    bytes: ByteArray,
    mime: String,
    soNo: MutableState<String>,
    soDate: MutableState<String>,
    amount: MutableState<String>,
    lines: MutableState<List<Map<String, Any?>>>,
    aiNote: MutableState<String>,
    err: MutableState<String?>,
    busy: MutableState<String?>
) {
    runCatching {
        // Anything that is not a PDF is sent as so.jpg under its given mime type.
        val name = if (mime == "application/pdf") "so.pdf" else "so.jpg"
        HopBinApi.upload(token, "/api/v1/hop/ai/read-bill", bytes, name, mime)
    }.onSuccess { r ->
        soNo.value = r.s("bill_no") ?: soNo.value
        // Fields absent from the reply keep what the user already typed.
        soDate.value = r.s("bill_date") ?: soDate.value
        // A zero or negative total leaves the amount unchanged.
        if (r.d("total") > 0) amount.value = num(r.d("total"))
        // Unlike the other fields, the item lines are always replaced by the reply's list.
        lines.value = arr(r, "lines").map { l ->
            mapOf("item_name" to (l.s("item_name") ?: ""), "qty" to l.d("qty"), "rate" to l.d("rate"))
        }
        aiNote.value = "✨ AI read ${lines.value.size} line(s). Check the number, date and amount, then Save."
    }.onFailure { err.value = it.message }
    busy.value = null
}
