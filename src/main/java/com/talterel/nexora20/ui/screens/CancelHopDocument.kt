package com.talterel.nexora20.ui.screens

import android.content.Context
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
 * Cancels the document, then refreshes via hopDocAfterRemove. Every failure becomes a message in
 * delErrState, and the deleting flag is cleared on every path.
 */
internal suspend fun cancelHopDocument(
    position: Int?,
    context: Context,
    deleteId: Long,
    cancelReasonState: MutableState<String>,
    docPreviewState: State<DocPreview?>,
    viewModel: AuthViewModel,
    hopDocDeleteIdState: MutableState<Long?>,
    showDocSheetState: MutableState<Boolean>,
    selectedCustomerState: State<Customer?>,
    delErrState: MutableState<String>,
    hopDocDeletingState: MutableState<Boolean>,
) {
    try {
        // 240_000 ms is four minutes. hopDocAfterRemove runs outside this limit, and only after
        // the request returns.
        withTimeout(240_000) {
            cancelPartyTransaction(
                context,
                deleteId,
                cancelReasonState,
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
        // A timeout is also a CancellationException, so this branch must stay above the next one
        // or the timeout would be rethrown.
        setHopDocDeleteError(delErrState, "No answer from the server — check the internet and try again.")
    } catch (e: CancellationException) {
        // Rethrown so that cancelling the caller is not reported as a failed cancel.
        throw e
    } catch (e: Exception) {
        setHopDocDeleteError(
            delErrState,
            if (e is IOException) {
                "No internet — the bill is not changed."
            } else {
                // Falls back to a fixed text when the exception has no message.
                e.message ?: "Could not cancel"
            }
        )
    } finally {
        setHopDocDeleting(hopDocDeletingState, false)
    }
}
