package com.talterel.nexora20.ui.screens

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.talterel.nexora20.data.model.Customer
import com.talterel.nexora20.data.model.HopCreateDocumentRequest
import com.talterel.nexora20.data.model.HopLedgerKind
import com.talterel.nexora20.ui.viewmodels.AuthViewModel

/**
 * Updates or creates (or queues offline) a document, showing the desk message and handling
 * documents that were handed to the payment desk instead of being saved.
 */
internal suspend fun saveDocumentWithDesk(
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
        // The desk message, if any, is shown before branching, so it appears whether or not an id
        // came back.
        result?.desk?.message?.let { Toast.makeText(offCtx, it, Toast.LENGTH_LONG).show() }
        when {
            // Order matters: a returned id wins over the offline-queue flag, which wins over the
            // desk status.
            id != null -> afterSave(onSavedNew, isEdit, onSaved, saveNew, id)
            queuedOffline.value -> onDismiss()
            result?.status == "sent_to_desk" -> {
                Toast.makeText(
                    offCtx,
                    result?.message ?: "Sent to the Payment desk",
                    Toast.LENGTH_LONG,
                ).show()
                onDismiss()
            }
            else -> error.value = "Save failed \u2014 no document id returned"
        }
    } catch (e: Exception) {
        error.value = e.message ?: "Save failed"
    } finally {
        // Runs on every path, including exceptions, so saving is always cleared.
        saving.value = false
    }
}
