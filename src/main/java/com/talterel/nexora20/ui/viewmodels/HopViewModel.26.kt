package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.HopFabricBank
import com.talterel.nexora20.data.model.HopRateCompareData
import com.talterel.nexora20.ui.viewmodels.core.NexoraViewModelDeps
import com.talterel.nexora20.ui.viewmodels.core.plainHttpError
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class HopViewModel(internal val deps: NexoraViewModelDeps) {

    private val _hopRateCompare = MutableStateFlow<HopRateCompareData?>(null)
    val hopRateCompare = _hopRateCompare.asStateFlow()

    private val _hopFabricBank = MutableStateFlow<HopFabricBank?>(null)
    val hopFabricBank = _hopFabricBank.asStateFlow()

    private val _isHopWipeBusy = MutableStateFlow(false)

    fun fetchHopRateCompare(showWakeUi: Boolean = true) {
        hopModuleLoad(showWakeUi) { token ->
            val r = deps.repository.getHopRateCompare(token)
            if (r.isSuccessful) {
                val b = r.body()
                // A null body counts as success here and clears the stored value to null; only an
                // explicit success = false falls through to the error.
                if (b == null || b.success) {
                    _hopRateCompare.value = r.body()?.data
                    return@hopModuleLoad
                }
            }
            // Reached on a non-2xx status or success = false. The server's error message wins,
            // else plainHttpError builds one from the response.
            throw Exception(r.body()?.error?.message ?: plainHttpError("Vendor compare failed", r))
        }
    }

    fun fetchHopFabricBank(showWakeUi: Boolean = true) {
        hopModuleLoad(showWakeUi) { token ->
            val r = deps.repository.getHopFabricBank(token)
            if (r.isSuccessful) {
                val b = r.body()
                if (b == null || b.success) {
                    _hopFabricBank.value = r.body()?.data
                    return@hopModuleLoad
                }
            }
            throw Exception(r.body()?.error?.message ?: plainHttpError("Fabric bank failed", r))
        }
    }

    /** Saves the monthly target for the given period. */
    fun saveHopMonthlyTarget(period: String, amount: Double) {
        deps.scope.launch {
            try {
                // Without a token the save is dropped with no snackbar.
                val token = deps.tokenManager.accessToken.first() ?: return@launch
                // The period is trimmed for the request, but the snackbar below shows it as
                // passed.
                val r = deps.repository.saveHopTarget(token, period.trim(), amount)
                // Unlike the fetches, a null body counts as failure here.
                if (r.isSuccessful && r.body()?.success == true) {
                    deps.showSnackbar("Target saved for $period")
                    // Refreshes in the background so the new target shows without the wake UI.
                    fetchHoPSnapshot(showWakeUi = false)
                } else {
                    val msg = r.body()?.error?.message ?: plainHttpError("Save target failed", r)
                    deps.showSnackbar(msg)
                }
            } catch (e: Exception) {
                deps.showSnackbar(e.message ?: "Save target failed")
            }
        }
    }

    /**
     * Wipe every row for this HoP business (owner-only, same password as sign-in).
     */
    fun wipeHopBusinessData(password: String, onDone: (Boolean, String) -> Unit) {
        // Keeps notes by default.
        wipeHopBusinessData(password, false, onDone)
    }

    fun wipeHopBusinessData(
        password: String,
        deleteNotes: Boolean,
        onDone: (Boolean, String) -> Unit
    ) {
        deps.scope.launch {
            // Set before the token read so the flag covers the whole call; the finally below
            // clears it on every path.
            _isHopWipeBusy.value = true
            try {
                try {
                    val token = deps.tokenManager.accessToken.first()
                    if (token == null) {
                        onDone(false, "Not logged in")
                    } else {
                        val r = deps.repository.wipeHopData(token, password, deleteNotes)
                        if (r.isSuccessful && r.body()?.success == true) {
                            // Runs before onDone, so the callback comes after the dashboard reload
                            // has started.
                            preloadHopDashboard(false)
                            val msg = r.body()?.data?.message
                                ?: "All data of this Business firm is wiped"
                            onDone(true, msg)
                        } else {
                            // Tries the parsed body first, then parses the raw error body.
                            val apiErr = r.body()?.error ?: deps.parseApiError(r.errorBody()?.string())
                            // Blank or missing server messages fall back to fixed text for each
                            // code.
                            val msg = when (apiErr?.code) {
                                "PASSWORD_REQUIRED" -> "Type your login password to confirm."
                                "INVALID_PASSWORD" ->
                                    "That password is not right. Type the password you sign in " +
                                        "to NEXORA with (not the app lock PIN). After 8 wrong tries, " +
                                        "sign-in is locked for 15 minutes."
                                "FORBIDDEN" -> apiErr?.message?.ifBlank {
                                    "Only the owner can wipe this firm's data."
                                } ?: "Only the owner can wipe this firm's data."
                                else -> apiErr?.message?.ifBlank {
                                    "Nothing was wiped — NEXORA could not finish this. Try again in a minute."
                                } ?: "Nothing was wiped — NEXORA could not finish this. Try again in a minute."
                            }
                            onDone(false, msg)
                        }
                    }
                } catch (e: Exception) {
                    onDone(
                        false,
                        "Nothing was wiped — check the internet and try again."
                    )
                }
            } finally {
                _isHopWipeBusy.value = false
            }
        }
    }
}
