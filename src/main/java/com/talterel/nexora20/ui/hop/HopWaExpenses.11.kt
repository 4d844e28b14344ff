package com.talterel.nexora20.ui.hop

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.google.gson.JsonObject

@Composable
private fun FlowRowScope.categoryChips(data: JsonObject?, cat: MutableState<String>) {
    ((data?.let { strs(it, "categories") }) ?: emptyList()).forEach { c ->
        FilterChip(selected = categoryText(cat) == c, onClick = { categoryInput(cat, c) }, label = { Text(c) })
    }
}

private fun categoryInput(cat: MutableState<String>, value: String) {
    setCategory(cat, value)
}

private fun projectInput(proj: MutableState<String>, value: String) {
    setProject(proj, value)
}

private fun leaveOutDone(onDone: (Map<String, Any>) -> Unit) {
    // This sends only the leave_out flag, with no field values.
    onDone(mapOf("leave_out" to true))
}

@Composable
private fun draftSaveButton(
    onDone: (Map<String, Any>) -> Unit, d: JsonObject, amount: MutableState<String>, payee: MutableState<String>,
    utr: MutableState<String>, noteTxt: MutableState<String>, date: MutableState<String>,
    cat: MutableState<String>, proj: MutableState<String>,
) {
    TextButton(onClick = { saveDraft(onDone, d, amount, payee, utr, noteTxt, date, cat, proj) }) { Text("Save") }
}

private fun saveDraft(
    onDone: (Map<String, Any>) -> Unit, d: JsonObject, amount: MutableState<String>, payee: MutableState<String>,
    utr: MutableState<String>, noteTxt: MutableState<String>, date: MutableState<String>,
    cat: MutableState<String>, proj: MutableState<String>,
) {
    val v = mutableMapOf<String, Any>()
    // Thousands separators are stripped, so "1,250.00 " is sent as "1250.00".
    v["amount"] = amountText(amount).replace(",", "").trim()
    v["payee"] = payeeText(payee)
    v["utr"] = utrText(utr)
    v["note"] = noteText(noteTxt)
    // Date and category are only sent when non-blank. Payee, UTR and note are always sent as-is.
    if (dateText(date).isNotBlank()) v["pay_date"] = dateText(date).trim()
    if (categoryText(cat).isNotBlank()) v["category"] = categoryText(cat).trim()
    // A project is only sent for drafts with at most one part
    if (projectText(proj).isNotBlank() && arr(d, "parts").size <= 1) v["project"] = projectText(proj).trim()
    onDone(v)
}

@Composable
private fun closeButton(onClose: () -> Unit) {
    TextButton(onClick = onClose) { Text("Close") }
}

@Composable
private fun SplitDialog(d: JsonObject, data: JsonObject?, onDone: (List<Map<String, Any>>) -> Unit, onClose: () -> Unit) {
    val total = num(d, "amount")
    // The count comes from the first "split" question and is clamped to 2..6, so a count of 9
    // gives 6 rows. With no such question there are 2 rows.
    val n = arr(d, "questions").firstOrNull { str(it, "kind") == "split" }?.let { num(it, "count").toInt().coerceIn(2, 6) } ?: 2
    val projects = (data?.let { strs(it, "projects") }) ?: emptyList()

    // Rows are built once per dialog and ignore later changes to n or total. Each row is prefilled
    // with the project at its index, or blank, plus an even share at two decimals. Total 1000
    // split 3 ways gives "333.33" each, which sums to 999.99.
    val rows = remember { List(n) { i -> mutableStateOf(if (i < projects.size) projects[i] else "") to mutableStateOf("%.2f".format(total / n)) } }
    val msg = remember { mutableStateOf<String?>(null) }

    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { splitConfirmButton(rows, total, onDone, msg) },
        dismissButton = { splitCloseButton(onClose) },
        title = { Text("Split ${rs(total)}") },
        text = { splitRowsContent(rows, projects, msg) },
    )
}

private fun splitMessage(msg: MutableState<String?>): String? {
    return msg.value
}

private fun setSplitMessage(msg: MutableState<String?>, value: String?) {
    msg.value = value
}
