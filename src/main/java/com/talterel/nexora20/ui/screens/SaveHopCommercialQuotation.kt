package com.talterel.nexora20.ui.screens

import androidx.compose.runtime.MutableState

import com.talterel.nexora20.data.model.Customer
import com.talterel.nexora20.data.model.HopCreateDocumentData
import com.talterel.nexora20.data.model.HopCreateDocumentRequest
import com.talterel.nexora20.data.model.HopDocLineDraft
import com.talterel.nexora20.ui.viewmodels.AuthViewModel

internal suspend fun saveHopCommercialQuotation(
    allFilled: List<Pair<CommLineRow, String>>,
    cust: Customer,
    isEdit: Boolean,
    viewModel: AuthViewModel,
    editPartyTxnId: Long?,
    onSaved: (headerPartyTxnId: Long) -> Unit,
    txnDate: MutableState<String>,
    txnNumber: MutableState<String>,
    shippingAmount: MutableState<String>,
    shippingTaxPct: MutableState<String>,
    introNotes: MutableState<String>,
    docTerms: MutableState<String>,
    error: MutableState<String?>,
    saving: MutableState<Boolean>,
) {
    try {
        val draftLines = allFilled.map { (row, lineNotes) ->
            val name = row.itemName.trim()
            // Unparseable or blank fields fall back to defaults: qty "" becomes 1.0, unit ""
            // becomes "MTR", gstPct "" becomes 5.0, and rate and discount become 0.0.
            HopDocLineDraft(
                itemName = name,
                description = row.description.trim().takeIf { it.isNotBlank() },
                qty = row.qty.toDoubleOrNull() ?: 1.0,
                unit = row.unit.trim().takeIf { it.isNotBlank() } ?: "MTR",
                rate = row.rate.toDoubleOrNull() ?: 0.0,
                taxPct = row.gstPct.toDoubleOrNull() ?: 5.0,
                discountPct = row.discountPct.toDoubleOrNull() ?: 0.0,
                custom = lineNotes.trim().takeIf { it.isNotBlank() }?.let { mapOf("notes" to it) },
            )
        }
        val payload = HopCreateDocumentRequest(
            txnType = 27,
            customerId = cust.id,
            txnDate = txnDate.value,
            notes = introNotes.value.trim().takeIf { it.isNotBlank() },
            docTerms = docTerms.value.trim().takeIf { it.isNotBlank() },
            shippingAmount = shippingAmount.value.toDoubleOrNull() ?: 0.0,
            shippingTaxPct = shippingTaxPct.value.toDoubleOrNull() ?: 0.0,
            txnLabel = "Commercial Quotation",
            txnNumber = txnNumber.value.trim().takeIf { it.isNotBlank() },
            lines = draftLines,
        )
        val result: HopCreateDocumentData? = if (isEdit) {
            // Throws if isEdit is true but editPartyTxnId is null; the catch below turns that into
            // the error text rather than a crash.
            viewModel.updateHopDocument(editPartyTxnId!!, payload)
        } else {
            viewModel.createHopDocument(payload)
        }
        val newId = result?.partyTxnId
        // onSaved is called only with a non-null id; a null result or a missing partyTxnId both
        // show "Save failed".
        if (newId != null) onSaved(newId) else error.value = "Save failed"
    } catch (e: Exception) {
        error.value = e.message ?: "Save failed"
    } finally {
        // Runs on success, on a null result and on any exception, so the saving flag is always
        // cleared.
        saving.value = false
    }
}
