package com.talterel.nexora20.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.talterel.nexora20.data.model.Customer
import com.talterel.nexora20.data.model.DocPreview
import com.talterel.nexora20.ui.viewmodels.AuthViewModel

// State of deleting or cancelling a saved bill from its document sheet.

internal fun setHopDocDeleteError(delErrState: MutableState<String>, message: String) { delErrState.value = message }

internal fun setHopDocDeleting(hopDocDeletingState: MutableState<Boolean>, deleting: Boolean) { hopDocDeletingState.value = deleting }

internal fun readDocPreview(docPreviewState: State<DocPreview?>): DocPreview? = docPreviewState.value

/**
 * After a bill is deleted or cancelled: the sheet closes, and the invoice list and the open
 * party's ledger are fetched again so the bill no longer shows as it was.
 */
internal fun hopDocAfterRemove(
    viewModel: AuthViewModel,
    hopDocDeleteIdState: MutableState<Long?>,
    showDocSheetState: MutableState<Boolean>,
    selectedCustomerState: State<Customer?>,
    @Suppress("UNUSED_PARAMETER") position: Int?,
) {
    hopDocDeleteIdState.value = null
    showDocSheetState.value = false
    viewModel.fetchInvoices(false)
    selectedCustomerState.value?.id?.let { viewModel.hop.fetchPartyLedger(it.toString()) }
}
