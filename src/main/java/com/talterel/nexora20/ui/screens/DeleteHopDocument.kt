package com.talterel.nexora20.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.talterel.nexora20.data.model.Customer
import com.talterel.nexora20.data.model.DocPreview
import com.talterel.nexora20.ui.viewmodels.AuthViewModel
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

/**
 * Same flow as cancelHopDocument but without a reason. A timeout or error sets delErrState, and
 * the flag is always reset.
 */
internal suspend fun deleteHopDocument(
    position: Int?,
    viewModel: AuthViewModel,
    deleteId: Long,
    docPreviewState: State<DocPreview?>,
    hopDocDeleteIdState: MutableState<Long?>,
    showDocSheetState: MutableState<Boolean>,
    selectedCustomerState: State<Customer?>,
    delErrState: MutableState<String>,
    hopDocDeletingState: MutableState<Boolean>,
) {
    try {
        // Four minutes. The refresh below is not timed and is skipped if the request throws.
        withTimeout(240_000) {
            deleteHopDocumentRequest(
                viewModel,
                deleteId,
                docPreviewState
            )
        }
        hopDocAfterRemove(
            viewModel,
            hopDocDeleteIdState,
            showDocSheetState,
            selectedCustomerState,
            position
        )
    } catch (e: TimeoutCancellationException) {
        // Must precede the CancellationException catch, since a timeout is one and would be
        // rethrown there.
        setHopDocDeleteError(delErrState, "No answer from the server — check the internet and try again.")
    } catch (e: CancellationException) {
        // Keeps coroutine cancellation working instead of turning it into an error message.
        throw e
    } catch (e: Exception) {
        setHopDocDeleteError(
            delErrState,
            if (e is IOException) {
                "No internet — the bill is not changed."
            } else {
                e.message ?: "Could not delete"
            }
        )
    } finally {
        setHopDocDeleting(hopDocDeletingState, false)
    }
}
