package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.BdMyDayState
import com.talterel.nexora20.data.model.DsrMarketVisit
import com.talterel.nexora20.data.model.FoSeasonCard
import com.talterel.nexora20.data.model.MarketVisitFormDraft
import com.talterel.nexora20.data.model.PjpImportConflict
import com.talterel.nexora20.data.model.TaBreakupData
import com.talterel.nexora20.data.model.TaDistributorTargetsData
import com.talterel.nexora20.data.model.TaMonthlyData
import com.talterel.nexora20.data.model.TaOthersLinesData
import com.talterel.nexora20.ui.viewmodels.core.NexoraViewModelDeps
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Owns only the My Day, TA and market-visit draft state; every other flow is taken from deps.repo
 * as is. Launched work runs on deps.scope, so it has no lifecycle of its own here.
 */
class BdOperationsViewModel(
    internal val deps: NexoraViewModelDeps,
) {

    private val _myDay = MutableStateFlow(BdMyDayState())
    val myDay: StateFlow<BdMyDayState> = _myDay
    /**
     * These properties refer to the same flow objects the repository holds, so views see
     * repository updates directly. Nothing here can write to them.
     */
    val myDayError = deps.repo.myDayError
    val isMyDayLoading: StateFlow<Boolean> = deps.repo.isMyDayLoading
    val isPersonalTodosLoading: StateFlow<Boolean> = deps.repo.isPersonalTodosLoading
    val isPjpLoading: StateFlow<Boolean> = deps.repo.isPjpLoading
    val isPjpWeekLoading: StateFlow<Boolean> = deps.repo.isPjpWeekLoading
    val isPjpImporting: StateFlow<Boolean> = deps.repo.isPjpImporting
    val pjpImportConflict: StateFlow<PjpImportConflict?> = deps.repo.pjpImportConflict
    val pjpImportConflictProgress: StateFlow<Pair<Int, Int>?> = deps.repo.pjpImportConflictProgress
    val isParty360Loading: StateFlow<Boolean> = deps.repo.isParty360Loading
    val isDistributorZoneLoading: StateFlow<Boolean> = deps.repo.isDistributorZoneLoading
    val isDistributorPaymentStatusLoading: StateFlow<Boolean> = deps.repo.isDistributorPaymentStatusLoading
    val isDistributorPaymentSaving: StateFlow<Boolean> = deps.repo.isDistributorPaymentSaving
    val isDistributorSecondarySalesLoading: StateFlow<Boolean> = deps.repo.isDistributorSecondarySalesLoading
    val isDistributorSecondarySalesSaving: StateFlow<Boolean> = deps.repo.isDistributorSecondarySalesSaving
    val isGrievancesLoading: StateFlow<Boolean> = deps.repo.isGrievancesLoading
    val isGrievanceSaving: StateFlow<Boolean> = deps.repo.isGrievanceSaving
    val isSoaGenerating: StateFlow<Boolean> = deps.repo.isSoaGenerating
    val isSoaDownloading: StateFlow<Boolean> = deps.repo.isSoaDownloading
    val isDistributorsLoading: StateFlow<Boolean> = deps.repo.isDistributorsLoading

    val marketVisitFormDraft: StateFlow<MarketVisitFormDraft?> = _marketVisitFormDraft
    val marketVisitDraftReady: StateFlow<Boolean> = MutableStateFlow(false)

    /**
     * Starts empty, so a lookup for any key returns null until something fills the map.
     */
    private val _taDistributorTargets = MutableStateFlow<Map<Long, TaDistributorTargetsData>>(emptyMap())
    val taDistributorTargets: StateFlow<Map<Long, TaDistributorTargetsData>> = _taDistributorTargets
    private val _taBreakupByYear = MutableStateFlow<Map<Long, TaBreakupData>>(emptyMap())
    val taBreakupByYear: StateFlow<Map<Long, TaBreakupData>> = _taBreakupByYear
    private val _taOthersLinesByYear = MutableStateFlow<Map<Long, TaOthersLinesData>>(emptyMap())
    val taOthersLinesByYear: StateFlow<Map<Long, TaOthersLinesData>> = _taOthersLinesByYear
    private val _taTargetsLoadingYearId = MutableStateFlow(0L)
    val taTargetsLoadingYearId: StateFlow<Long> = _taTargetsLoadingYearId
    private val _isTaSaving = MutableStateFlow(false)
    val isTaSaving: StateFlow<Boolean> = _isTaSaving
    private val _taMonthly = MutableStateFlow(TaMonthlyData())
    val taMonthly: StateFlow<TaMonthlyData> = _taMonthly
    private val _taMonthlyYearMonth = MutableStateFlow("")
    val taMonthlyYearMonth: StateFlow<String> = _taMonthlyYearMonth
    private val _isTaMonthlyLoading = MutableStateFlow(false)
    val isTaMonthlyLoading: StateFlow<Boolean> = _isTaMonthlyLoading

    val personalTodos = deps.repo.personalTodos
    val personalTodoSummary = deps.repo.personalTodoSummary
    val personalTodosError = deps.repo.personalTodosError
    val personalTodoUndoId = deps.repo.personalTodoUndoId
    val personalTodosForReminders = deps.repo.personalTodosForReminders
    val pjpMonth = deps.repo.pjpMonth
    val pjpError = deps.repo.pjpError
    val pjpWeek = deps.repo.pjpWeek
    val pjpWeekOffset = deps.repo.pjpWeekOffset
    val party360 = deps.repo.party360
    val party360Error = deps.repo.party360Error
    val party360FromCache = deps.repo.party360FromCache
    val isVisitLogging = deps.repo.isVisitLogging
    val isCreatingParty = deps.repo.isCreatingParty
    val createPartyError = deps.repo.createPartyError
    val dsrVisits = deps.repo.dsrVisits
    val isDsrLoading = deps.repo.isDsrLoading
    val isDsrSaving = deps.repo.isDsrSaving
    val isDsrExporting = deps.repo.isDsrExporting
    val isDsrImporting = deps.repo.isDsrImporting
    val dsrError = deps.repo.dsrError
    val dsrExportBytes = deps.repo.dsrExportBytes
    val partyMasterExportBytes = deps.repo.partyMasterExportBytes
    val isPartyMasterIoBusy = deps.repo.isPartyMasterIoBusy
    val distributorZone = deps.repo.distributorZone
    val distributorZoneError = deps.repo.distributorZoneError
    val distributorPaymentStatus = deps.repo.distributorPaymentStatus
    val distributorPaymentStatusError = deps.repo.distributorPaymentStatusError
    val distributorSecondarySales = deps.repo.distributorSecondarySales
    val distributorSecondarySalesError = deps.repo.distributorSecondarySalesError
    val grievances = deps.repo.grievances
    val grievanceDistributors = deps.repo.grievanceDistributors
    val grievanceOpenCount = deps.repo.grievanceOpenCount
    val grievanceClosedCount = deps.repo.grievanceClosedCount
    val grievanceError = deps.repo.grievanceError
    val soaExportBytes = deps.repo.soaExportBytes
    val soaError = deps.repo.soaError
    val soaLastMeta = deps.repo.soaLastMeta
    val soaStatement = deps.repo.soaStatement
    val dsrCompetitorBrands = deps.repo.dsrCompetitorBrands
    val dsrMainCategories = deps.repo.dsrMainCategories
    val dsrLowStockReasons = deps.repo.dsrLowStockReasons
    val dsrVisitIssues = deps.repo.dsrVisitIssues
    val dsrPlacementCategories = deps.repo.dsrPlacementCategories
    /**
     * The only repository-backed property with an explicit type. The rest take their types from
     * deps.repo and change if it does.
     */
    val dsrDrafts: StateFlow<List<DsrMarketVisit>> = deps.repo.dsrDrafts

    /**
     * Replaces only the seasons list and keeps every other My Day field. The flow emits only if
     * the new state differs from the current one.
     */
    fun updateMyDaySeasons(seasons: List<FoSeasonCard>) {
        _myDay.value = _myDay.value.copy(seasons = seasons)
    }

    // Drafts without content are stored as null; the result is persisted.
    fun updateMarketVisitFormDraft(draft: MarketVisitFormDraft) {
        _marketVisitFormDraft.value = if (draft.hasContent()) draft else null
        // The draft is read inside the coroutine, not at call time. If another update or clear
        // runs before it starts, the newer value is what gets saved.
        deps.scope.launch { deps.tokenManager.saveMarketVisitFormDraft(_marketVisitFormDraft.value) }
    }

    fun clearMarketVisitFormDraft() {
        // The in-memory draft is cleared at once, so observers see null before stored data is
        // removed. Storage is cleared in the background.
        _marketVisitFormDraft.value = null
        deps.scope.launch { deps.tokenManager.clearMarketVisitFormDraft() }
    }
}
