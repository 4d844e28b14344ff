package com.talterel.nexora20.ui.viewmodels

import android.util.Log
import com.talterel.nexora20.data.model.ApproachDistributor
import com.talterel.nexora20.ui.viewmodels.core.NexoraViewModelDeps
import com.talterel.nexora20.ui.viewmodels.core.plainHttpError
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class BdOperationsViewModel(
    internal val deps: NexoraViewModelDeps,
) {

    private val _approachDistributors = MutableStateFlow<List<ApproachDistributor>>(emptyList())

    private val _isApproachSaving = MutableStateFlow(false)

    private val _approachError = MutableStateFlow<String?>(null)

    /** Adds a note to an approach distributor and replaces that entry in the list with the returned one. */
    fun addApproachDistributorNote(approachId: Long, text: String, onSuccess: () -> Unit) {
        deps.scope.launch {
            _isApproachSaving.value = true
            _approachError.value = null
            try {
                val token = deps.tokenManager.accessToken.first() ?: run {
                    _approachError.value = "Not logged in"
                    return@launch
                }
                // The trimmed text is sent, and blank input is rejected before any network call.
                val body = text.trim()
                if (body.isBlank()) {
                    _approachError.value = "Note cannot be empty"
                    return@launch
                }
                val res = deps.repository.addApproachDistributorNote(token, approachId, body)
                val resp = res.body()
                // A 2xx reply still fails when the body is missing, reports success false, or
                // carries no data.
                if (!res.isSuccessful || resp == null || !resp.success || resp.data == null) {
                    _approachError.value = resp?.error?.message ?: plainHttpError("Could not add note", res)
                    return@launch
                }
                val updated = resp.data
                // Only entries whose id matches are swapped for the returned copy; if none
                // matches, the list is unchanged.
                _approachDistributors.value = _approachDistributors.value.map { a ->
                    if (a.id == approachId) updated else a
                }
                deps.showSnackbar("Note added")
                onSuccess()
            } catch (e: Exception) {
                _approachError.value = e.message
                Log.e("BdOps", "addApproachDistributorNote", e)
            } finally {
                // Runs on every exit, including the early return@launch paths, so the saving flag
                // never stays true.
                _isApproachSaving.value = false
            }
        }
    }
}
