package com.talterel.nexora20.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.google.gson.JsonObject

/**
 * Saves a ledger-sourced record: a payment goes through [addPayment], anything else is
 * saved as a credit note via [CreditNoteApi.add]. On success the target is recorded in
 * [savedTo], [PaymentEvents.changed] is signalled and [onAdded] is called; otherwise the
 * error is shown through [msg].
 */
internal suspend fun addFromLedgerSave(
    chosen: JsonObject, isPayment: Boolean, context: Context, distributorId: Long,
    value: Double, f: JsonObject, labelOf: (JsonObject) -> String,
    onAdded: () -> Unit, date: MutableState<String>, note: MutableState<String>,
    saving: MutableState<Boolean>, savedTo: MutableState<String?>, msg: MutableState<String?>,
) {
    // Missing season or category is sent as an empty string, not null.
    val season = txt(chosen, "season").orEmpty()
    val partyCategory = txt(chosen, "category").orEmpty()
    val err = if (isPayment) {
        val endDate = date.value.trim()
        // A non-blank note is appended untrimmed, e.g. note "cash" gives "From ledger · cash".
        val mark = "From ledger" + (note.value.ifBlank { null }?.let { " · $it" } ?: "")
        addPayment(context, distributorId, season, partyCategory, value, endDate, mark)
    } else {
        val faceRef = txt(f, "ref").orEmpty()
        val d = date.value.trim()
        // A blank note falls back to "From ledger", so a credit note always carries one.
        val noteVal = note.value.trim().ifBlank { "From ledger" }
        CreditNoteApi.add(context, distributorId, season, partyCategory, value,
            faceRef, d, noteVal, null)
    }
    // Cleared before the result check, so a returned error also re-enables saving.
    saving.value = false
    if (err == null) {
        savedTo.value = labelOf(chosen)
        PaymentEvents.changed.tryEmit(Unit)
        onAdded()
    } else msg.value = err
}

/** Logs a payment deposit against the distributor's season and category; null when it was saved, else the message. */
private suspend fun addPayment(
    context: Context,
    distributorId: Long,
    season: String,
    category: String,
    amount: Double,
    paymentDate: String,
    note: String,
): String? {
    val token = com.talterel.nexora20.NexoraAppGraph.tokenManager(context).peekAccessToken() ?: return "Please log in again."
    return runCatching {
        val r = com.talterel.nexora20.data.api.RetrofitClient.apiService.addDistributorPaymentDeposit(
            "Bearer $token",
            com.talterel.nexora20.data.model.DistributorPaymentDepositRequest(distributorId, season, category, amount, paymentDate, note),
        )
        if (r.isSuccessful) null
        else com.talterel.nexora20.ui.viewmodels.core.plainHttpError("Could not save", r.code())
    }.getOrElse { "Could not save. Check the internet." }
}
