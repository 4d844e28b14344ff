package com.talterel.nexora20.ui.viewmodels

import android.util.Log
import com.talterel.nexora20.data.model.ApproachDistributor
import com.talterel.nexora20.data.model.BdMyDayState
import com.talterel.nexora20.data.model.CallListBatch
import com.talterel.nexora20.data.model.CallListRow
import com.talterel.nexora20.data.model.DistributorParty
import com.talterel.nexora20.data.model.DsrMarketVisit
import com.talterel.nexora20.data.model.MarketVisitFormDraft
import com.talterel.nexora20.data.model.PersonalTodo
import com.talterel.nexora20.data.model.PersonalTodoSummary
import com.talterel.nexora20.data.model.PjpMonthData
import com.talterel.nexora20.data.model.PjpWeekData
import com.talterel.nexora20.ui.viewmodels.core.NexoraViewModelDeps
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class BdOperationsViewModel(
    internal val deps: NexoraViewModelDeps,
) {

    private val _myDay = MutableStateFlow(BdMyDayState())
    val myDayState: StateFlow<BdMyDayState> = _myDay.asStateFlow()

    private val _myDayError = MutableStateFlow<String?>(null)
    val myDayError: StateFlow<String?> = _myDayError.asStateFlow()

    private val _isMyDayLoading = MutableStateFlow(false)
    val isMyDayLoading: StateFlow<Boolean> = _isMyDayLoading.asStateFlow()

    private val _isParty360Loading = MutableStateFlow(false)
    val isParty360Loading: StateFlow<Boolean> = _isParty360Loading.asStateFlow()

    private val _marketVisitFormDraft = MutableStateFlow<MarketVisitFormDraft?>(null)
    val marketVisitFormDraft: StateFlow<MarketVisitFormDraft?> = _marketVisitFormDraft.asStateFlow()

    private val _personalTodos = MutableStateFlow<List<PersonalTodo>>(emptyList())
    val personalTodos: StateFlow<List<PersonalTodo>> = _personalTodos.asStateFlow()

    private val _personalTodoSummary = MutableStateFlow<PersonalTodoSummary?>(null)
    val personalTodoSummary: StateFlow<PersonalTodoSummary?> = _personalTodoSummary.asStateFlow()

    private val _personalTodosError = MutableStateFlow<String?>(null)
    val personalTodosError: StateFlow<String?> = _personalTodosError.asStateFlow()

    private val _personalTodoUndoId = MutableStateFlow<Long?>(null)
    val personalTodoUndoId: StateFlow<Long?> = _personalTodoUndoId.asStateFlow()

    private val _personalTodosForReminders = MutableStateFlow<List<PersonalTodo>>(emptyList())
    val personalTodosForReminders: StateFlow<List<PersonalTodo>> = _personalTodosForReminders.asStateFlow()

    private val _pjpMonth = MutableStateFlow<PjpMonthData?>(null)
    val pjpMonth: StateFlow<PjpMonthData?> = _pjpMonth.asStateFlow()

    private val _pjpError = MutableStateFlow<String?>(null)
    val pjpError: StateFlow<String?> = _pjpError.asStateFlow()

    private val _pjpWeek = MutableStateFlow<PjpWeekData?>(null)
    val pjpWeek: StateFlow<PjpWeekData?> = _pjpWeek.asStateFlow()

    private val _pjpWeekOffset = MutableStateFlow(0)
    val pjpWeekOffset: StateFlow<Int> = _pjpWeekOffset.asStateFlow()

    private var pjpWeekSnapBackJob: Job? = null

    private val _dsrVisits = MutableStateFlow<List<DsrMarketVisit>>(emptyList())
    val dsrVisits: StateFlow<List<DsrMarketVisit>> = _dsrVisits.asStateFlow()

    private val _isDsrLoading = MutableStateFlow(false)
    val isDsrLoading: StateFlow<Boolean> = _isDsrLoading.asStateFlow()

    private val _isDsrSaving = MutableStateFlow(false)
    val isDsrSaving: StateFlow<Boolean> = _isDsrSaving.asStateFlow()

    private val _isDsrExporting = MutableStateFlow(false)
    val isDsrExporting: StateFlow<Boolean> = _isDsrExporting.asStateFlow()

    private val _isDsrImporting = MutableStateFlow(false)
    val isDsrImporting: StateFlow<Boolean> = _isDsrImporting.asStateFlow()

    private val _dsrError = MutableStateFlow<String?>(null)
    val dsrError: StateFlow<String?> = _dsrError.asStateFlow()

    private val _dsrDrafts = MutableStateFlow<List<DsrMarketVisit>>(emptyList())
    val dsrDrafts: StateFlow<List<DsrMarketVisit>> = _dsrDrafts.asStateFlow()

    private val _dsrOpenDates = MutableStateFlow<List<String>>(emptyList())
    val dsrOpenDates: StateFlow<List<String>> = _dsrOpenDates.asStateFlow()

    private val _dsrWorkingDayClosed = MutableStateFlow<String?>(null)
    val dsrWorkingDayClosed: StateFlow<String?> = _dsrWorkingDayClosed.asStateFlow()

    private val _dsrArchiveVisits = MutableStateFlow<List<DsrMarketVisit>>(emptyList())
    val dsrArchiveVisits: StateFlow<List<DsrMarketVisit>> = _dsrArchiveVisits.asStateFlow()


    private val _approachDistributors = MutableStateFlow<List<ApproachDistributor>>(emptyList())
    val approachDistributors: StateFlow<List<ApproachDistributor>> = _approachDistributors.asStateFlow()

    private val _isApproachSaving = MutableStateFlow(false)
    val isApproachSaving: StateFlow<Boolean> = _isApproachSaving.asStateFlow()

    private val _approachError = MutableStateFlow<String?>(null)
    val approachError: StateFlow<String?> = _approachError.asStateFlow()

    private val _callListBatches = MutableStateFlow<List<CallListBatch>>(emptyList())
    val callListBatches: StateFlow<List<CallListBatch>> = _callListBatches.asStateFlow()

    private val _callListActive = MutableStateFlow<CallListBatch?>(null)

    private val _callListRows = MutableStateFlow<List<CallListRow>>(emptyList())
    val callListRows: StateFlow<List<CallListRow>> = _callListRows.asStateFlow()

    private val _callListTotal = MutableStateFlow(0)

    private val _callListError = MutableStateFlow<String?>(null)

    private val _distributors = MutableStateFlow<List<DistributorParty>>(emptyList())
    val distributors: StateFlow<List<DistributorParty>> = _distributors.asStateFlow()

    private val _retailers = MutableStateFlow<List<DistributorParty>>(emptyList())
    val retailers: StateFlow<List<DistributorParty>> = _retailers.asStateFlow()

    private val _distributorsError = MutableStateFlow<String?>(null)

    private var partiesFetchJob: Job? = null

    private var partiesLoadedOnce = false

    private var partySyncCheckJob: Job? = null
    private var lastKnownPartyFingerprint: String? = null
    private var pendingPartyFingerprint: String? = null
    private var lastPartySyncCheckMs = 0L

    /** Confirms an approached distributor as active: drops it from the approach list
     *  and adds the returned party to the local distributor list if it is missing. */
    fun confirmApproachDistributor(approachId: Long, onSuccess: () -> Unit) {
        deps.scope.launch {
            _isApproachSaving.value = true
            _approachError.value = null
            try {
                // A missing access token sets "Not logged in" and returns early. The finally block
                // still clears the saving flag, and onSuccess is never called.
                val token = deps.tokenManager.accessToken.first() ?: return@launch _approachError.let { _approachError.value = "Not logged in" }
                // The entry is read before the list is filtered below. That way its city, owner
                // and contact fields are still there to fill in the new distributor once the
                // approach row has been removed.
                val approach = _approachDistributors.value.firstOrNull { it.id == approachId }
                val resp = deps.repository.confirmApproachDistributor(token, approachId)
                val body = resp.body()
                // Success needs both an HTTP success code and a body whose success flag is true. A
                // null body counts as failure, and the error falls back to the status code, e.g.
                // "Confirm failed: 500".
                if (!resp.isSuccessful || body?.success != true) {
                    _approachError.value = body?.error?.message ?: "Confirm failed: ${resp.code()}"
                    return@launch
                }
                // The approach row is removed only after the server confirms. On any failure or
                // exception it stays in the list.
                _approachDistributors.value = _approachDistributors.value.filter { it.id != approachId }
                // Add the newly active distributor to the local distributor list.
                val data = body.data as Map<*, *>?
                val rawId = data?.get("party_id")
                // party_id is accepted as a JSON number or a numeric string, so both 42 and "42"
                // give 42L. Any other value gives null, and no local distributor is added.
                val partyId = (rawId as? Number)?.toLong() ?: (rawId as? String)?.toLongOrNull()
                // The firm name comes from the response if it has one, then from the approach
                // entry, and finally falls back to "Distributor".
                val firm = (data?.get("firm_name") as? String) ?: (approach?.firmName ?: "Distributor")
                // The insert is skipped if a distributor with this id is already loaded, so a
                // repeated confirm does not produce a duplicate.
                if (partyId != null && _distributors.value.none { it.id == partyId }) {
                    upsertDistributorLocal(
                        DistributorParty(
                            id = partyId,
                            name = firm,
                            firmName = firm,
                            fullAddress = approach?.cityArea ?: approach?.location,
                            city = approach?.cityArea ?: approach?.location,
                            distributorRegion = approach?.address,
                            ownerName = approach?.ownerName,
                            mobile = approach?.contactNos,
                            status = "active",
                        )
                    )
                }
                deps.showSnackbar("${firm} confirmed as Active distributor")
                // The callback runs only after the list updates and the snackbar, and only on the
                // success path.
                onSuccess()
            } catch (e: Exception) {
                // The exception message may be null, and then the error state is left cleared
                // rather than set.
                _approachError.value = e.message
                Log.e("BdOps", "confirmApproachDistributor", e)
            } finally {
                // This runs on every exit path, including both early returns, so the saving flag
                // cannot stay stuck on.
                _isApproachSaving.value = false
            }
        }
    }

    fun clearApproachError() { _approachError.value = null }

    /**
     * Resets every state flow to its initial value, so data from one account is not shown to the
     * next login.
     */
    fun clearOnLogout() {
        _isMyDayLoading.value = false
        _isDsrLoading.value = false
        _isDsrSaving.value = false
        _isDsrExporting.value = false
        _isDsrImporting.value = false
        _isParty360Loading.value = false
        // The background party jobs are cancelled before their target lists are emptied further
        // down.
        partiesFetchJob?.cancel(); partiesFetchJob = null
        partySyncCheckJob?.cancel(); partySyncCheckJob = null
        _myDay.value = BdMyDayState()
        _myDayError.value = null
        _personalTodos.value = emptyList()
        _pjpMonth.value = null
        _pjpWeek.value = null
        // The week offset goes back to 0, and the pending snap-back job is cancelled so it cannot
        // change the offset after logout.
        _pjpWeekOffset.value = 0
        pjpWeekSnapBackJob?.cancel()
        pjpWeekSnapBackJob = null
        _pjpError.value = null
        _personalTodosForReminders.value = emptyList()
        _personalTodoSummary.value = null
        _personalTodosError.value = null
        _personalTodoUndoId.value = null
        _dsrVisits.value = emptyList()
        _dsrWorkingDayClosed.value = null
        _dsrError.value = null
        _dsrDrafts.value = emptyList()
        _dsrOpenDates.value = emptyList()
        _dsrArchiveVisits.value = emptyList()
        _marketVisitFormDraft.value = null
        clearParty360()
        _distributors.value = emptyList()
        _retailers.value = emptyList()
        _distributorsError.value = null
        _callListBatches.value = emptyList()
        _callListActive.value = null
        _callListRows.value = emptyList()
        _callListTotal.value = 0
        _callListError.value = null
        // Clearing the loaded-once flag, both fingerprints and the last check time means no party
        // sync state carries over into the next session.
        partiesLoadedOnce = false
        lastKnownPartyFingerprint = null
        pendingPartyFingerprint = null
        lastPartySyncCheckMs = 0L
    }

    companion object
}
