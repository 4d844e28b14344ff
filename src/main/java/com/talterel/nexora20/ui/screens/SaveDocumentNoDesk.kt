package com.talterel.nexora20.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.talterel.nexora20.data.model.Customer
import com.talterel.nexora20.data.model.HopCreateDocumentRequest
import com.talterel.nexora20.data.model.HopLedgerKind
import com.talterel.nexora20.ui.viewmodels.AuthViewModel

/**
 * Updates or creates (or queues offline) a document and reports a missing document id as an error.
 */
internal suspend fun saveDocumentNoDesk(
    isEdit: Boolean,
    viewModel: AuthViewModel,
    editPartyTxnId: Long?,
    req: HopCreateDocumentRequest,
    onDismiss: () -> Unit,
    offCtx: Context,
    clientRef: String,
    kind: HopLedgerKind,
    selectedCustomer: MutableState<Customer?>,
    txnType: Int,
    txnNumberManual: MutableState<Boolean>,
    txnNumber: MutableState<String>,
    queuedOffline: MutableState<Boolean>,
    onSavedNew: ((Long) -> Unit)?,
    onSaved: ((Long) -> Unit)?,
    saveNew: MutableState<Boolean>,
    error: MutableState<String?>,
    saving: MutableState<Boolean>,
) {
    try {
        val result = if (isEdit) {
            // Edits require editPartyTxnId. A null here throws, and the catch reports it as an
            // error.
            viewModel.updateHopDocument(editPartyTxnId!!, req)
        } else {
            createOrQueue(clientRef, kind, offCtx, viewModel, selectedCustomer, txnType, txnNumberManual, txnNumber, queuedOffline, req)
        }
        val id = result?.partyTxnId
        // Unlike saveDocumentWithDesk, no desk status is checked. A missing id with nothing queued
        // offline is always reported as a failure.
        when {
            id != null -> afterSave(onSavedNew, isEdit, onSaved, saveNew, id)
            queuedOffline.value -> onDismiss()
            else -> error.value = "Save failed \u2014 no document id returned"
        }
    } catch (e: Exception) {
        error.value = e.message ?: "Save failed"
    } finally {
        // Runs on every path, including exceptions, so saving is always cleared.
        saving.value = false
    }
}
