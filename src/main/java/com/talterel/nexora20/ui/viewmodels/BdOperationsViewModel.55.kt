package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.CallListBatch
import com.talterel.nexora20.data.model.CallListFilters
import com.talterel.nexora20.ui.viewmodels.core.NexoraViewModelDeps
import com.talterel.nexora20.ui.viewmodels.core.plainHttpError
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class BdOperationsViewModel(internal val deps: NexoraViewModelDeps) {

    private val _callListActive = MutableStateFlow<CallListBatch?>(null)
    private val _isCallListSaving = MutableStateFlow(false)
    private val _callListError = MutableStateFlow<String?>(null)

        /** Adds a brand to the call list and stores the returned brands in the active batch's filters. */
        fun addCallListBrand(name: String, onDone: ((Boolean, List<String>?) -> Unit)? = null) {
            deps.scope.launch {
                _isCallListSaving.value = true
                _callListError.value = null
                try {
                    val token = deps.tokenManager.getAccessToken().first()
                        ?: run {
                            _callListError.value = "Not logged in"
                            // Returning from inside try still runs finally, so the saving flag is
                            // cleared.
                            onDone?.invoke(false, null); return@launch
                        }
                    // Collapses inner whitespace runs so "  Acme   Foods " is sent as "Acme
                    // Foods".
                    val clean = name.trim().replace(Regex("\\s+"), " ")
                    // A blank name fails without setting an error; the finally block still resets
                    // the saving flag.
                    if (clean.isEmpty()) { onDone?.invoke(false, null); return@launch }
                    val resp = deps.repository.addCallListBrand(token, clean)
                    val api = resp.body()
                    val brands = api?.data
                    // Success needs an HTTP 2xx and a non-null list. A body whose success flag is
                    // absent counts as success, but a missing body still fails because the list is
                    // then null.
                    if (resp.isSuccessful && (api?.success ?: true) && brands != null) {
                        // With no active batch this stays null, so the returned brands are dropped
                        // while onDone still reports true.
                        _callListActive.value = _callListActive.value?.let { b ->
                            b.copy(filters = (b.filters ?: CallListFilters()).copy(brands = brands))
                        }
                        onDone?.invoke(true, brands)
                    } else {
                        // The server's own error message is preferred over the generic HTTP text.
                        _callListError.value = api?.error?.message
                            ?: plainHttpError("Could not add brand", resp)
                        onDone?.invoke(false, null)
                    }
                } catch (e: Exception) {
                    // The message may be null, which leaves no error shown.
                    _callListError.value = e.message
                    onDone?.invoke(false, null)
                } finally {
                    _isCallListSaving.value = false
                }
            }
        }

        /** Adds a deal to the call list and stores the returned deals in the active batch's filters. */
        fun addCallListDeal(name: String, onDone: ((Boolean, List<String>?) -> Unit)? = null) {
            deps.scope.launch {
                _isCallListSaving.value = true
                _callListError.value = null
                try {
                    val token = deps.tokenManager.getAccessToken().first()
                        ?: run {
                            _callListError.value = "Not logged in"
                            onDone?.invoke(false, null); return@launch
                        }
                    val clean = name.trim().replace(Regex("\\s+"), " ")
                    if (clean.isEmpty()) { onDone?.invoke(false, null); return@launch }
                    val resp = deps.repository.addCallListDeal(token, clean)
                    val api = resp.body()
                    val deals = api?.data
                    // Same acceptance rule as for brands.
                    if (resp.isSuccessful && (api?.success ?: true) && deals != null) {
                        _callListActive.value = _callListActive.value?.let { b ->
                            b.copy(filters = (b.filters ?: CallListFilters()).copy(deals = deals))
                        }
                        onDone?.invoke(true, deals)
                    } else {
                        _callListError.value = api?.error?.message
                            ?: plainHttpError("Could not add deal", resp)
                        onDone?.invoke(false, null)
                    }
                } catch (e: Exception) {
                    _callListError.value = e.message
                    onDone?.invoke(false, null)
                } finally {
                    _isCallListSaving.value = false
                }
            }
        }
}
