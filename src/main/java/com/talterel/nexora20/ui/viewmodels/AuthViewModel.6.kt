package com.talterel.nexora20.ui.viewmodels

import androidx.lifecycle.ViewModel
import com.talterel.nexora20.data.model.CreateDistributorRequest
import com.talterel.nexora20.data.model.DistributorParty
import com.talterel.nexora20.data.model.DsrDraftResolveRequest
import com.talterel.nexora20.data.model.DsrMarketVisitRequest
import com.talterel.nexora20.data.model.DsrPartyMatchCandidate
import com.talterel.nexora20.data.model.PersonalTodoRequest
import com.talterel.nexora20.data.model.PjpDayRequest
import com.talterel.nexora20.ui.viewmodels.core.NexoraAuthCoordinator
import okhttp3.MultipartBody

/**
 * Thin facade over [BdOperationsViewModel] for call sites that already depend on [AuthViewModel].
 */
class AuthViewModel(
    private val bd: BdOperationsViewModel,
) : ViewModel(), NexoraAuthCoordinator {

    /**
     * Each forwarder passes every argument explicitly, so the defaults declared here are the ones
     * in force, not bd's. Changing a default on either side does not carry over to the other.
     * Return types are inferred from bd, so a changed bd signature changes this facade silently.
     */
    fun deleteTaYear(yearId: Long, onDone: ((Boolean) -> Unit)? = null) =
        bd.deleteTaYear(yearId, onDone)

    fun deleteTaDistributorTarget(yearId: Long, distributorName: String, onDone: ((Boolean) -> Unit)? = null) =
        bd.deleteTaDistributorTarget(yearId, distributorName, onDone)

    fun setTaMonthlyYearMonth(yearMonth: String) = bd.setTaMonthlyYearMonth(yearMonth)

    fun loadTaMonthly(yearMonth: String? = null, force: Boolean = false) =
        bd.loadTaMonthly(yearMonth, force)

    fun saveTaMonthlyEntry(
        yearMonth: String,
        distributorName: String,
        amountRupees: Double,
        nick: String? = null,
        onDone: ((Boolean) -> Unit)? = null,
    ) = bd.saveTaMonthlyEntry(yearMonth, distributorName, amountRupees, nick, onDone)

    // ─── Personal to-do ──────────────────────────────────────────────

    fun fetchPersonalTodoSummary() = bd.fetchPersonalTodoSummary()

    fun refreshReminderScheduleSource(providedToken: String? = null) =
        bd.refreshReminderScheduleSource(providedToken)

    /**
     * The "all" bucket and empty query are fixed here. A caller passing only category still gets
     * every bucket with no text filter.
     */
    fun fetchPersonalTodos(bucket: String = "all", category: String? = null, q: String = "") =
        bd.fetchPersonalTodos(bucket, category, q)

    fun quickAddPersonalTodo(title: String, onDone: ((Boolean) -> Unit)? = null) =
        bd.quickAddPersonalTodo(title, onDone)

    fun savePersonalTodo(id: Long?, request: PersonalTodoRequest, onDone: ((Boolean) -> Unit)? = null) =
        bd.savePersonalTodo(id, request, onDone)

    fun markPersonalTodoDone(id: Long) = bd.markPersonalTodoDone(id)
    fun undoPersonalTodoDone(id: Long) = bd.undoPersonalTodoDone(id)
    fun markPersonalTodoHold(id: Long) = bd.markPersonalTodoHold(id)
    fun reopenPersonalTodo(id: Long) = bd.reopenPersonalTodo(id)
    fun snoozePersonalTodo(
        id: Long,
        preset: String? = null,
        minutes: Int? = null,
        reminderDatetime: String? = null,
        onDone: ((Boolean) -> Unit)? = null,
    ) = bd.snoozePersonalTodo(id, preset, minutes, reminderDatetime, onDone)

    fun deletePersonalTodo(id: Long) = bd.deletePersonalTodo(id)

    // ─── PJP ─────────────────────────────────────────────────────────

    fun fetchPjpWeek(weekOffset: Int = bd.pjpWeekOffset.value) =
        bd.fetchPjpWeek(weekOffset)

    /**
     * The default weekOffset of fetchPjpWeek is read from bd.pjpWeekOffset on each call. A shift
     * applied here is therefore picked up by the next argument-less fetch.
     */
    fun shiftPjpWeek(delta: Int) = bd.shiftPjpWeek(delta)

    fun importPjpExcel(filePart: MultipartBody.Part) =
        bd.importPjpExcel(filePart)

    fun resolvePjpImportConflict(useExcel: Boolean) =
        bd.resolvePjpImportConflict(useExcel)

    fun cancelPjpImportConflicts() = bd.cancelPjpImportConflicts()

    fun fetchPjpMonth(yearMonth: String? = null) =
        bd.fetchPjpMonth(yearMonth)

    fun savePjpDay(planDate: String, body: PjpDayRequest, onDone: ((Boolean) -> Unit)? = null) =
        bd.savePjpDay(planDate, body, onDone)

    fun clearPjpDay(planDate: String) =
        bd.clearPjpDay(planDate)

    // ─── Party 360 / Visits / Masters / DSR ──────────────────────────

    fun openParty360(partyType: String, partyId: Long) =
        bd.openParty360(partyType, partyId)

    fun retryParty360() = bd.retryParty360()

    fun clearParty360() = bd.clearParty360()

    fun logVisit(partyType: String, partyId: Long?, partyName: String, notes: String) =
        bd.logVisit(partyType, partyId, partyName, notes)

    fun syncPartyMasterIfNeeded(forceCheck: Boolean = false) =
        bd.syncPartyMasterIfNeeded(forceCheck)

    fun fetchDistributors(force: Boolean = false, preferDelta: Boolean = false) =
        bd.fetchDistributors(force, preferDelta)

    fun loadMarketVisitTab(date: String) = bd.loadMarketVisitTab(date)

    fun clearCreatePartyError() = bd.clearCreatePartyError()

    fun clearDsrExport() = bd.clearDsrExport()

    /**
     * All three filters default to null and are forwarded as null. How null is read, for example
     * as no bound, is up to bd.
     */
    fun fetchDsrVisits(from: String? = null, to: String? = null, date: String? = null) =
        bd.fetchDsrVisits(from, to, date)

    fun fetchDsrReportTree() = bd.fetchDsrReportTree()

    fun fetchDsrArchiveVisits(from: String, to: String) =
        bd.fetchDsrArchiveVisits(from, to)

    fun clearDsrArchiveVisits() = bd.clearDsrArchiveVisits()

    fun fetchDsrCompetitorBrands() = bd.fetchDsrCompetitorBrands()

    /**
     * This callback is non-null and defaults to a no-op. The TA and to-do forwarders instead take
     * a nullable callback defaulting to null. Keep each one matched to its bd counterpart's type,
     * or the call stops compiling.
     */
    fun addDsrCompetitorBrand(name: String, onDone: (Boolean) -> Unit = {}) =
        bd.addDsrCompetitorBrand(name, onDone)

    fun fetchDsrMainCategories() = bd.fetchDsrMainCategories()

    fun addDsrMainCategory(name: String, onDone: (Boolean) -> Unit = {}) =
        bd.addDsrMainCategory(name, onDone)

    fun fetchDsrLowStockReasons() = bd.fetchDsrLowStockReasons()

    fun addDsrLowStockReason(name: String, onDone: (Boolean) -> Unit = {}) =
        bd.addDsrLowStockReason(name, onDone)

    fun fetchDsrVisitIssues() = bd.fetchDsrVisitIssues()

    fun addDsrVisitIssue(name: String, onDone: (Boolean) -> Unit = {}) =
        bd.addDsrVisitIssue(name, onDone)

    fun fetchDsrPlacementCategories() = bd.fetchDsrPlacementCategories()

    fun addDsrPlacementCategory(name: String, onDone: (Boolean) -> Unit = {}) =
        bd.addDsrPlacementCategory(name, onDone)

    fun saveDsrVisit(request: DsrMarketVisitRequest, onSuccess: () -> Unit = {}) =
        bd.saveDsrVisit(request, onSuccess)

    fun updateDsrVisit(
        visitId: Long,
        request: DsrMarketVisitRequest,
        onSuccess: () -> Unit = {},
    ) = bd.updateDsrVisit(visitId, request, onSuccess)

    fun deleteDsrVisit(visitId: Long, visitDate: String? = null, onSuccess: () -> Unit = {}) =
        bd.deleteDsrVisit(visitId, visitDate, onSuccess)

    fun fetchDsrDrafts(date: String? = null) = bd.fetchDsrDrafts(date)

    fun fetchDsrOpenDays(date: String? = null) = bd.fetchDsrOpenDays(date)

    /**
     * The default onNeedConfirm drops the candidate list. Callers that leave it out get no chance
     * to pick a party match when bd asks for confirmation.
     */
    fun resolveDsrDraft(
        visitId: Long,
        body: DsrDraftResolveRequest,
        onNeedConfirm: (List<DsrPartyMatchCandidate>) -> Unit = {},
    ) = bd.resolveDsrDraft(visitId, body, onNeedConfirm)

    fun dayCloseDsr(date: String, onSuccess: () -> Unit = {}) =
        bd.dayCloseDsr(date, onSuccess)

    /**
     * Owner columns are left out of the export unless a caller asks for them.
     */
    fun exportDsrExcel(from: String, to: String, includeOwner: Boolean = false) =
        bd.exportDsrExcel(from, to, includeOwner)

    fun importDsrExcel(filePart: MultipartBody.Part) =
        bd.importDsrExcel(filePart)

    fun createDistributor(body: CreateDistributorRequest, onSuccess: () -> Unit = {}) =
        bd.createDistributor(body, onSuccess)

    fun loadDistributorForEdit(id: Long, onLoaded: (DistributorParty?) -> Unit) =
        bd.loadDistributorForEdit(id, onLoaded)

    fun clearScannedCard() = bd.clearScannedCard()

    /**
     * Every argument is passed by position, and most of them are String?. If this order drifts
     * from bd.createRetailer's parameters, swapped fields such as phone and phone2 or state and
     * pincode would still compile and be sent under the wrong names.
     */
    fun createRetailer(
        name: String,
        distributorId: Long?,
        contactPerson: String?,
        phone: String?,
        phone2: String?,
        email: String?,
        address: String?,
        location: String?,
        state: String?,
        pincode: String?,
        gst: String?,
        category: String?,
        onSuccess: () -> Unit = {},
    ) = bd.createRetailer(
        name, distributorId, contactPerson, phone, phone2, email, address, location,
        state, pincode, gst, category, onSuccess,
    )

    /**
     * Same positional hand-off as createRetailer, with id first. Keep the order matched to
     * bd.updateRetailer, because neighbouring String? fields can be swapped without a compile
     * error.
     */
    fun updateRetailer(
        id: Long,
        name: String,
        distributorId: Long?,
        contactPerson: String?,
        phone: String?,
        phone2: String?,
        email: String?,
        address: String?,
        location: String?,
        state: String?,
        pincode: String?,
        gst: String?,
        category: String?,
        onSuccess: () -> Unit = {},
    ) = bd.updateRetailer(
        id, name, distributorId, contactPerson, phone, phone2, email, address,
        location, state, pincode, gst, category, onSuccess,
    )

    fun updateDistributor(id: Long, body: CreateDistributorRequest, onSuccess: () -> Unit = {}) =
        bd.updateDistributor(id, body, onSuccess)

    fun setDistributorStatus(id: Long, status: String, onDone: ((Boolean) -> Unit)? = null) =
        bd.setDistributorStatus(id, status, onDone)

}
