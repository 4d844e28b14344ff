package com.talterel.nexora20.ui.viewmodels

import android.util.Log
import com.talterel.nexora20.data.model.DistributorParty
import com.talterel.nexora20.data.model.Party360Data
import com.talterel.nexora20.ui.viewmodels.core.NexoraViewModelDeps
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class BdOperationsViewModel(
    internal val deps: NexoraViewModelDeps,
) {

    private val _party360 = MutableStateFlow<Party360Data?>(null)

    private val _isParty360Loading = MutableStateFlow(false)

    private val _party360Error = MutableStateFlow<String?>(null)

    private val _party360FromCache = MutableStateFlow(false)

    private var party360OpenArgs: Pair<String, Long>? = null

    fun clearPjpDay(planDate: String) {
        deps.scope.launch {
            try {
                // Without a token the clear is skipped with no message.
                val token = deps.tokenManager.accessToken.first() ?: return@launch
                val resp = deps.apiWithWakeRetry {
                    deps.api.clearPjpDay(token, com.talterel.nexora20.data.model.ClearPjpDayRequest(planDate))
                }
                if (resp.isSuccessful && resp.body()?.success == true) {
                    fetchPjpMonth(pjpYearMonth)
                    fetchPjpWeek()
                    deps.showSnackbar("Day cleared")
                } else {
                    deps.showSnackbar(resp.body()?.error?.message ?: "Unable to clear day")
                }
            } catch (e: Exception) {
                deps.showSnackbar(e.message ?: "Unable to clear day")
            }
        }
    }

    fun openParty360(partyType: String, partyId: Long) {
        // Stored before launching so retryParty360 can repeat this request even if it fails.
        party360OpenArgs = partyType to partyId
        deps.scope.launch {
            _party360Error.value = null

            // Show the locally known party right away while the live data loads.
            val local = findLocalParty(partyType, partyId)
            // The cache flag stays false while loading, even when local data is shown; it turns
            // true only once the live fetch fails or cannot run.
            if (local != null) {
                _party360.value = local.toOfflineParty360(partyType)
                _party360FromCache.value = false
                _isParty360Loading.value = true
            } else {
                _party360.value = null
                _party360FromCache.value = false
                _isParty360Loading.value = true
            }

            try {
                val token = deps.tokenManager.accessToken.first()
                if (token == null) {
                    if (local == null) {
                        _party360Error.value = "Not logged in"
                    } else {
                        _party360FromCache.value = true
                        deps.showSnackbar("Showing saved customer — not logged in for live sync")
                    }
                    return@launch
                }

                val resp = deps.apiWithWakeRetry {
                    deps.api.getParty360(token, partyType, partyId)
                }
                // A missing success flag still counts as success; only an explicit false, an HTTP
                // failure or absent data falls through.
                if (resp.isSuccessful &&
                    (resp.body()?.success != false) &&
                    resp.body()?.data != null
                ) {
                    _party360.value = resp.body()?.data
                    _party360FromCache.value = false
                    _party360Error.value = null
                    return@launch
                }

                val code = resp.code()
                val msg = deps.friendlyHttpError(
                    "Party 360",
                    code,
                    resp.errorBody()?.string(),
                )
                // With a local party on screen, failures show it as cached with a snackbar and
                // leave the error empty; the error is set only when there is nothing to show.
                if (local != null) {
                    _party360FromCache.value = true
                    // 502 to 504 are treated as a busy server, so the message suggests a retry.
                    deps.showSnackbar(
                        if (code in 502..504) {
                            "Showing saved customer — server busy. Tap Retry for live data."
                        } else {
                            "Showing saved customer — live Party 360 unavailable."
                        },
                    )
                    _party360Error.value = null
                } else {
                    _party360Error.value = msg
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.e("BdOps", "Error opening Party 360", e)
                if (local != null) {
                    _party360FromCache.value = true
                    _party360Error.value = null
                    deps.showSnackbar(
                        "Showing saved customer — ${e.message ?: "offline"}",
                    )
                } else {
                    _party360Error.value = e.message ?: "Party 360 failed"
                }
            } finally {
                // Runs on every exit, including the not-logged-in early return and cancellation,
                // so the loading flag never stays set.
                _isParty360Loading.value = false
            }
        }
    }

    fun retryParty360() {
        val (type, id) = party360OpenArgs ?: return
        openParty360(type, id)
    }

    fun clearParty360() {
        _party360.value = null
        _party360Error.value = null
        _isParty360Loading.value = false
        _party360FromCache.value = false
        // Dropping the arguments makes a later retryParty360 do nothing.
        party360OpenArgs = null
    }

    fun findLocalParty(partyType: String, partyId: Long): DistributorParty? {
        // Case-insensitive match; any other type checks distributors first, then retailers.
        return when (partyType.lowercase()) {
            "distributor" -> _distributors.value.find { it.id == partyId }
            "retailer" -> _retailers.value.find { it.id == partyId }
            else -> _distributors.value.find { it.id == partyId }
                ?: _retailers.value.find { it.id == partyId }
        }
    }
}
