package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.ApproachDistributor
import com.talterel.nexora20.data.model.BdMyDayState
import com.talterel.nexora20.data.model.CallListBatch
import com.talterel.nexora20.data.model.CallListRow
import com.talterel.nexora20.data.model.DailyCallArchiveDayData
import com.talterel.nexora20.data.model.DailyCallArchiveTree
import com.talterel.nexora20.data.model.DailyCallQuestion
import com.talterel.nexora20.data.model.DailyRetailerCallItem
import com.talterel.nexora20.data.model.DistributorGrievance
import com.talterel.nexora20.data.model.DistributorParty
import com.talterel.nexora20.data.model.DistributorPaymentStatusItem
import com.talterel.nexora20.data.model.DistributorSecondarySalesItem
import com.talterel.nexora20.data.model.DistributorZoneData
import com.talterel.nexora20.data.model.DsrMarketVisit
import com.talterel.nexora20.data.model.DsrPartyMatchCandidate
import com.talterel.nexora20.data.model.DsrReportYearFolder
import com.talterel.nexora20.data.model.GrievanceDistributorOption
import com.talterel.nexora20.data.model.MarketVisitFormDraft
import com.talterel.nexora20.data.model.Party360Data
import com.talterel.nexora20.data.model.PersonalTodo
import com.talterel.nexora20.data.model.PersonalTodoSummary
import com.talterel.nexora20.data.model.PjpImportConflict
import com.talterel.nexora20.data.model.PjpMonthData
import com.talterel.nexora20.data.model.PjpWeekData
import com.talterel.nexora20.data.model.StatementOfAccountData
import com.talterel.nexora20.data.model.TaBreakupData
import com.talterel.nexora20.data.model.TaDistributorTargetsData
import com.talterel.nexora20.data.model.TaMonthlyData
import com.talterel.nexora20.data.model.TaOthersLinesData
import com.talterel.nexora20.data.model.VisitingCardFields
import com.talterel.nexora20.ui.viewmodels.core.NexoraViewModelDeps
import com.talterel.nexora20.util.VisitingCardScanStage
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex

// State for the business-operations screens (my day, PJP, party 360, distributor,
// DSR, SOA, call list and visiting-card scanning), each mutable flow paired with
// its read-only counterpart.
class BdOperationsViewModel(
    private val deps: NexoraViewModelDeps,
) {

    /**
     * Paging and timing limits for the party lists. A paged read capped at 40 pages of 500 rows
     * stops after at most 20,000 rows. The two times are in milliseconds: 120000 is two minutes
     * and 45000 is 45 seconds.
     */
    companion object {
        private const val PARTY_MAX_PAGES = 40
        private const val PARTY_PAGE_SIZE = 500
        private const val PARTY_SYNC_BACKOFF_MAX_MS = 120000L
        private const val PARTY_SYNC_DEBOUNCE_MS = 45000L
    }

    /**
     * asStateFlow returns a read-only view that cannot be cast back to MutableStateFlow, so only
     * this class writes the state. Every flow here starts from a fixed default and is empty only
     * where its type is nullable.
     */
    private val _myDay = MutableStateFlow(BdMyDayState())
    val myDay: StateFlow<BdMyDayState> = _myDay.asStateFlow()

    private val _myDayError = MutableStateFlow("")
    val myDayError: StateFlow<String> = _myDayError.asStateFlow()

    private val _isMyDayLoading = MutableStateFlow(false)
    val isMyDayLoading: StateFlow<Boolean> = _isMyDayLoading.asStateFlow()

    private val _isPersonalTodosLoading = MutableStateFlow(false)
    val isPersonalTodosLoading: StateFlow<Boolean> = _isPersonalTodosLoading.asStateFlow()

    private val _isPjpLoading = MutableStateFlow(false)
    val isPjpLoading: StateFlow<Boolean> = _isPjpLoading.asStateFlow()

    private val _isPjpWeekLoading = MutableStateFlow(false)
    val isPjpWeekLoading: StateFlow<Boolean> = _isPjpWeekLoading.asStateFlow()

    private val _isPjpImporting = MutableStateFlow(false)
    val isPjpImporting: StateFlow<Boolean> = _isPjpImporting.asStateFlow()

    /**
     * Null when no conflict is held. The queue of further conflicts lives in the plain fields
     * below.
     */
    private val _pjpImportConflict = MutableStateFlow<PjpImportConflict?>(null)
    val pjpImportConflict: StateFlow<PjpImportConflict?> = _pjpImportConflict.asStateFlow()

    /**
     * Null until it is set. The Pair carries two Int counts for the conflict being shown.
     */
    private val _pjpImportConflictProgress = MutableStateFlow<Pair<Int, Int>?>(null)
    val pjpImportConflictProgress: StateFlow<Pair<Int, Int>?> = _pjpImportConflictProgress.asStateFlow()

    /**
     * These are plain fields, not flows, so changing the queue or the total emits nothing. Both
     * are private, so outside code sees conflict progress only through the progress flow.
     */
    private var pjpImportConflictQueue = listOf<PjpImportConflict>()
    private var pjpImportConflictTotal = 0

    private val _isParty360Loading = MutableStateFlow(false)
    val isParty360Loading: StateFlow<Boolean> = _isParty360Loading.asStateFlow()

    private val _isDistributorZoneLoading = MutableStateFlow(false)
    val isDistributorZoneLoading: StateFlow<Boolean> = _isDistributorZoneLoading.asStateFlow()

    private val _isDistributorPaymentStatusLoading = MutableStateFlow(false)
    val isDistributorPaymentStatusLoading: StateFlow<Boolean> = _isDistributorPaymentStatusLoading.asStateFlow()

    private val _isDistributorPaymentSaving = MutableStateFlow(false)
    val isDistributorPaymentSaving: StateFlow<Boolean> = _isDistributorPaymentSaving.asStateFlow()

    private val _isDistributorSecondarySalesLoading = MutableStateFlow(false)
    val isDistributorSecondarySalesLoading: StateFlow<Boolean> = _isDistributorSecondarySalesLoading.asStateFlow()

    private val _isDistributorSecondarySalesSaving = MutableStateFlow(false)
    val isDistributorSecondarySalesSaving: StateFlow<Boolean> = _isDistributorSecondarySalesSaving.asStateFlow()

    private val _isGrievancesLoading = MutableStateFlow(false)
    val isGrievancesLoading: StateFlow<Boolean> = _isGrievancesLoading.asStateFlow()

    private val _isGrievanceSaving = MutableStateFlow(false)
    val isGrievanceSaving: StateFlow<Boolean> = _isGrievanceSaving.asStateFlow()

    private val _isSoaGenerating = MutableStateFlow(false)
    val isSoaGenerating: StateFlow<Boolean> = _isSoaGenerating.asStateFlow()

    private val _isSoaDownloading = MutableStateFlow(false)
    val isSoaDownloading: StateFlow<Boolean> = _isSoaDownloading.asStateFlow()

    private val _isDistributorsLoading = MutableStateFlow(false)
    val isDistributorsLoading: StateFlow<Boolean> = _isDistributorsLoading.asStateFlow()

    /**
     * The draft and its ready flag are separate flows. The flag starting false does not follow
     * from the draft's default value.
     */
    private val _marketVisitFormDraft = MutableStateFlow(MarketVisitFormDraft())
    val marketVisitFormDraft: StateFlow<MarketVisitFormDraft> = _marketVisitFormDraft.asStateFlow()

    private val _marketVisitDraftReady = MutableStateFlow(false)
    val marketVisitDraftReady: StateFlow<Boolean> = _marketVisitDraftReady.asStateFlow()

    /**
     * These three maps are keyed by Long. Setting a map equal to the current one emits nothing, so
     * a change must produce a map that differs by equals.
     */
    private val _taDistributorTargets = MutableStateFlow<Map<Long, TaDistributorTargetsData>>(emptyMap())
    val taDistributorTargets: StateFlow<Map<Long, TaDistributorTargetsData>> = _taDistributorTargets.asStateFlow()

    private val _taBreakupByYear = MutableStateFlow<Map<Long, TaBreakupData>>(emptyMap())
    val taBreakupByYear: StateFlow<Map<Long, TaBreakupData>> = _taBreakupByYear.asStateFlow()

    private val _taOthersLinesByYear = MutableStateFlow<Map<Long, TaOthersLinesData>>(emptyMap())
    val taOthersLinesByYear: StateFlow<Map<Long, TaOthersLinesData>> = _taOthersLinesByYear.asStateFlow()

    /**
     * One Long holds a single year id, so only one year can show as loading at a time. It starts
     * at 0L.
     */
    private val _taTargetsLoadingYearId = MutableStateFlow(0L)
    val taTargetsLoadingYearId: StateFlow<Long> = _taTargetsLoadingYearId.asStateFlow()

    private val _isTaSaving = MutableStateFlow(false)
    val isTaSaving: StateFlow<Boolean> = _isTaSaving.asStateFlow()

    /**
     * The monthly data and its year-month key are separate flows. A reader that combines them can
     * see one updated before the other.
     */
    private val _taMonthly = MutableStateFlow(TaMonthlyData())
    val taMonthly: StateFlow<TaMonthlyData> = _taMonthly.asStateFlow()

    /**
     * taMonthlyInitialYearMonth() runs once, while the class is being constructed. The starting
     * month is fixed at that moment and changes only when this flow is set.
     */
    private val _taMonthlyYearMonth = MutableStateFlow(taMonthlyInitialYearMonth())
    val taMonthlyYearMonth: StateFlow<String> = _taMonthlyYearMonth.asStateFlow()

    private val _isTaMonthlyLoading = MutableStateFlow(false)
    val isTaMonthlyLoading: StateFlow<Boolean> = _isTaMonthlyLoading.asStateFlow()

    private val _personalTodos = MutableStateFlow<List<PersonalTodo>>(emptyList())
    val personalTodos: StateFlow<List<PersonalTodo>> = _personalTodos.asStateFlow()

    private val _personalTodoSummary = MutableStateFlow(PersonalTodoSummary())
    val personalTodoSummary: StateFlow<PersonalTodoSummary> = _personalTodoSummary.asStateFlow()

    private val _personalTodosError = MutableStateFlow("")
    val personalTodosError: StateFlow<String> = _personalTodosError.asStateFlow()

    /**
     * Null when no id is held. Because the type is Long?, any real id, including 0, stays distinct
     * from "none".
     */
    private val _personalTodoUndoId = MutableStateFlow<Long?>(null)
    val personalTodoUndoId: StateFlow<Long?> = _personalTodoUndoId.asStateFlow()

    private val _personalTodosForReminders = MutableStateFlow<List<PersonalTodo>>(emptyList())
    val personalTodosForReminders: StateFlow<List<PersonalTodo>> = _personalTodosForReminders.asStateFlow()

    /**
     * Filter values kept between calls, each null when unset. They are not flows, so changing one
     * alone refreshes nothing.
     */
    private var personalTodoQuery: String? = null
    private var personalTodoBucket: String? = null
    private var personalTodoCategory: String? = null
    /**
     * Holds at most one Job reference. Assigning a new job here does not cancel the one it
     * replaces.
     */
    private var personalTodoUndoJob: Job? = null

    private val _pjpMonth = MutableStateFlow(PjpMonthData())
    val pjpMonth: StateFlow<PjpMonthData> = _pjpMonth.asStateFlow()

    private val _pjpError = MutableStateFlow("")
    val pjpError: StateFlow<String> = _pjpError.asStateFlow()

    private val _pjpWeek = MutableStateFlow(PjpWeekData())
    val pjpWeek: StateFlow<PjpWeekData> = _pjpWeek.asStateFlow()

    private val _pjpWeekOffset = MutableStateFlow(0)
    val pjpWeekOffset: StateFlow<Int> = _pjpWeekOffset.asStateFlow()

    private var pjpYearMonth: String? = null
    /**
     * Same rule as the other Job fields: overwriting the reference leaves the earlier job running.
     */
    private var pjpWeekSnapBackJob: Job? = null

    private val _party360 = MutableStateFlow(Party360Data())
    val party360: StateFlow<Party360Data> = _party360.asStateFlow()

    private val _party360Error = MutableStateFlow("")
    val party360Error: StateFlow<String> = _party360Error.asStateFlow()

    private val _party360FromCache = MutableStateFlow(false)
    val party360FromCache: StateFlow<Boolean> = _party360FromCache.asStateFlow()

    /**
     * Null until it is set. It is a private field, so collectors are not told when it changes.
     */
    private var party360OpenArgs: Pair<String, Long>? = null

    private val _isVisitLogging = MutableStateFlow(false)
    val isVisitLogging: StateFlow<Boolean> = _isVisitLogging.asStateFlow()

    private val _isCreatingParty = MutableStateFlow(false)
    val isCreatingParty: StateFlow<Boolean> = _isCreatingParty.asStateFlow()

    private val _createPartyError = MutableStateFlow("")
    val createPartyError: StateFlow<String> = _createPartyError.asStateFlow()

    /**
     * Both times start at 0L, before any millisecond clock reading, and the fail streak starts at
     * 0. They are plain fields, so updates to them are not observed by any collector.
     */
    private var lastPartySyncCheckMs: Long = 0L
    private var partySyncBackoffUntilMs: Long = 0L
    private var partySyncFailStreak = 0
    /**
     * Same rule: a replaced job is not cancelled by the assignment.
     */
    private var partySyncCheckJob: Job? = null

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
    private val _dsrError = MutableStateFlow("")
    val dsrError: StateFlow<String> = _dsrError.asStateFlow()
    /**
     * StateFlow drops a new value that equals the current one, and Pair compares a ByteArray by
     * reference, not by content. A fresh array with the same bytes still emits. Setting the very
     * same Pair again does not. The value stays until it is replaced with null or another pair.
     */
    private val _dsrExportBytes = MutableStateFlow<Pair<String, ByteArray>?>(null)
    val dsrExportBytes: StateFlow<Pair<String, ByteArray>?> = _dsrExportBytes.asStateFlow()

    /**
     * Same equality rule as the DSR export pair: only a new array instance or null re-emits.
     */
    private val _partyMasterExportBytes = MutableStateFlow<Pair<String, ByteArray>?>(null)
    val partyMasterExportBytes: StateFlow<Pair<String, ByteArray>?> = _partyMasterExportBytes.asStateFlow()

    private val _isPartyMasterIoBusy = MutableStateFlow(false)
    val isPartyMasterIoBusy: StateFlow<Boolean> = _isPartyMasterIoBusy.asStateFlow()

    private val _distributorZone = MutableStateFlow(DistributorZoneData())
    val distributorZone: StateFlow<DistributorZoneData> = _distributorZone.asStateFlow()

    private val _distributorZoneError = MutableStateFlow("")
    val distributorZoneError: StateFlow<String> = _distributorZoneError.asStateFlow()

    private val _distributorPaymentStatus = MutableStateFlow<List<DistributorPaymentStatusItem>>(emptyList())
    val distributorPaymentStatus: StateFlow<List<DistributorPaymentStatusItem>> = _distributorPaymentStatus.asStateFlow()

    private val _distributorPaymentStatusError = MutableStateFlow("")
    val distributorPaymentStatusError: StateFlow<String> = _distributorPaymentStatusError.asStateFlow()

    private val _distributorSecondarySales = MutableStateFlow<List<DistributorSecondarySalesItem>>(emptyList())
    val distributorSecondarySales: StateFlow<List<DistributorSecondarySalesItem>> = _distributorSecondarySales.asStateFlow()

    private val _distributorSecondarySalesError = MutableStateFlow("")
    val distributorSecondarySalesError: StateFlow<String> = _distributorSecondarySalesError.asStateFlow()

    private val _grievances = MutableStateFlow<List<DistributorGrievance>>(emptyList())
    val grievances: StateFlow<List<DistributorGrievance>> = _grievances.asStateFlow()

    private val _grievanceDistributors = MutableStateFlow<List<GrievanceDistributorOption>>(emptyList())
    val grievanceDistributors: StateFlow<List<GrievanceDistributorOption>> = _grievanceDistributors.asStateFlow()

    /**
     * Open and closed counts are held separately from the grievance list and start at 0. Nothing
     * here keeps them in step with that list.
     */
    private val _grievanceOpenCount = MutableStateFlow(0)
    val grievanceOpenCount: StateFlow<Int> = _grievanceOpenCount.asStateFlow()

    private val _grievanceClosedCount = MutableStateFlow(0)
    val grievanceClosedCount: StateFlow<Int> = _grievanceClosedCount.asStateFlow()

    private val _grievanceError = MutableStateFlow("")
    val grievanceError: StateFlow<String> = _grievanceError.asStateFlow()

    /**
     * Same equality rule as the other export pairs.
     */
    private val _soaExportBytes = MutableStateFlow<Pair<String, ByteArray>?>(null)
    val soaExportBytes: StateFlow<Pair<String, ByteArray>?> = _soaExportBytes.asStateFlow()

    private val _soaError = MutableStateFlow("")
    val soaError: StateFlow<String> = _soaError.asStateFlow()

    private val _soaLastMeta = MutableStateFlow("")
    val soaLastMeta: StateFlow<String> = _soaLastMeta.asStateFlow()

    /**
     * soaStatement starts from a default StatementOfAccountData. The ledger bytes below are kept
     * outside any flow.
     */
    private val _soaStatement = MutableStateFlow(StatementOfAccountData())
    val soaStatement: StateFlow<StatementOfAccountData> = _soaStatement.asStateFlow()

    /**
     * These are two separate nullable fields, both null at start. Nothing ties them together, so
     * they must be set and cleared as a pair to stay matched.
     */
    private var soaLedgerBytes: ByteArray? = null
    private var soaLedgerFilename: String? = null

    private val _dsrCompetitorBrands = MutableStateFlow<List<String>>(emptyList())
    val dsrCompetitorBrands: StateFlow<List<String>> = _dsrCompetitorBrands.asStateFlow()

    private val _dsrMainCategories = MutableStateFlow<List<String>>(emptyList())
    val dsrMainCategories: StateFlow<List<String>> = _dsrMainCategories.asStateFlow()

    private val _dsrLowStockReasons = MutableStateFlow<List<String>>(emptyList())
    val dsrLowStockReasons: StateFlow<List<String>> = _dsrLowStockReasons.asStateFlow()

    private val _dsrVisitIssues = MutableStateFlow<List<String>>(emptyList())
    val dsrVisitIssues: StateFlow<List<String>> = _dsrVisitIssues.asStateFlow()

    private val _dsrPlacementCategories = MutableStateFlow<List<String>>(emptyList())
    val dsrPlacementCategories: StateFlow<List<String>> = _dsrPlacementCategories.asStateFlow()

    private val _dsrDrafts = MutableStateFlow<List<DsrMarketVisit>>(emptyList())
    val dsrDrafts: StateFlow<List<DsrMarketVisit>> = _dsrDrafts.asStateFlow()

    private val _dsrOpenDates = MutableStateFlow<List<String>>(emptyList())
    val dsrOpenDates: StateFlow<List<String>> = _dsrOpenDates.asStateFlow()

    /**
     * Starts as "" and is held as a String, not a Boolean.
     */
    private val _dsrWorkingDayClosed = MutableStateFlow("")
    val dsrWorkingDayClosed: StateFlow<String> = _dsrWorkingDayClosed.asStateFlow()
    /**
     * The archive and resolve lists start empty. The archive has its own loading flag, separate
     * from isDsrLoading, so the two loads are tracked independently.
     */
    private val _dsrReportYears = MutableStateFlow<List<DsrReportYearFolder>>(emptyList())
    val dsrReportYears: StateFlow<List<DsrReportYearFolder>> = _dsrReportYears.asStateFlow()
    private val _dsrArchiveVisits = MutableStateFlow<List<DsrMarketVisit>>(emptyList())
    val dsrArchiveVisits: StateFlow<List<DsrMarketVisit>> = _dsrArchiveVisits.asStateFlow()
    private val _isDsrArchiveLoading = MutableStateFlow(false)
    val isDsrArchiveLoading: StateFlow<Boolean> = _isDsrArchiveLoading.asStateFlow()
    private val _dsrResolveCandidates = MutableStateFlow<List<DsrPartyMatchCandidate>>(emptyList())
    val dsrResolveCandidates: StateFlow<List<DsrPartyMatchCandidate>> = _dsrResolveCandidates.asStateFlow()

    private val _approachDistributors = MutableStateFlow<List<ApproachDistributor>>(emptyList())
    val approachDistributors: StateFlow<List<ApproachDistributor>> = _approachDistributors.asStateFlow()
    private val _isApproachLoading = MutableStateFlow(false)
    val isApproachLoading: StateFlow<Boolean> = _isApproachLoading.asStateFlow()
    private val _isApproachSaving = MutableStateFlow(false)
    val isApproachSaving: StateFlow<Boolean> = _isApproachSaving.asStateFlow()
    private val _approachError = MutableStateFlow("")
    val approachError: StateFlow<String> = _approachError.asStateFlow()

    private val _callListBatches = MutableStateFlow<List<CallListBatch>>(emptyList())
    val callListBatches: StateFlow<List<CallListBatch>> = _callListBatches.asStateFlow()

    private val _callListActive = MutableStateFlow<CallListBatch?>(null)
    val callListActive: StateFlow<CallListBatch?> = _callListActive.asStateFlow()

    private val _callListRows = MutableStateFlow<List<CallListRow>>(emptyList())
    val callListRows: StateFlow<List<CallListRow>> = _callListRows.asStateFlow()

    private val _callListTotal = MutableStateFlow(0)
    val callListTotal: StateFlow<Int> = _callListTotal.asStateFlow()

    private val _isCallListLoading = MutableStateFlow(false)
    val isCallListLoading: StateFlow<Boolean> = _isCallListLoading.asStateFlow()

    private val _isCallListSaving = MutableStateFlow(false)
    val isCallListSaving: StateFlow<Boolean> = _isCallListSaving.asStateFlow()

    private val _callListError = MutableStateFlow("")
    val callListError: StateFlow<String> = _callListError.asStateFlow()

    /**
     * Call-list filters follow the same rule: each is null when unset, and changing them emits
     * nothing by itself.
     */
    private var callListFilterStatus: String? = null
    private var callListFilterQ: String? = null
    private var callListFilterDistrict: String? = null
    private var callListFilterCity: String? = null
    private var callListFilterState: String? = null
    /**
     * The daily-call flows start empty or at their defaults. Like the other list flows, a list
     * equal to the current one does not re-emit.
     */
    private val _dailyRetailerQueue = MutableStateFlow<List<DailyRetailerCallItem>>(emptyList())
    val dailyRetailerQueue: StateFlow<List<DailyRetailerCallItem>> = _dailyRetailerQueue.asStateFlow()

    private val _dailyCallQuestions = MutableStateFlow<List<DailyCallQuestion>>(emptyList())
    val dailyCallQuestions: StateFlow<List<DailyCallQuestion>> = _dailyCallQuestions.asStateFlow()

    private val _dailyQuestionRefs = MutableStateFlow<List<String>>(emptyList())
    val dailyQuestionRefs: StateFlow<List<String>> = _dailyQuestionRefs.asStateFlow()

    private val _dailyCallArchive = MutableStateFlow(DailyCallArchiveTree())
    val dailyCallArchive: StateFlow<DailyCallArchiveTree> = _dailyCallArchive.asStateFlow()

    private val _dailyCallArchiveDay = MutableStateFlow(DailyCallArchiveDayData())
    val dailyCallArchiveDay: StateFlow<DailyCallArchiveDayData> = _dailyCallArchiveDay.asStateFlow()

    private val _distributors = MutableStateFlow<List<DistributorParty>>(emptyList())
    val distributors: StateFlow<List<DistributorParty>> = _distributors.asStateFlow()

    private val _retailers = MutableStateFlow<List<DistributorParty>>(emptyList())
    val retailers: StateFlow<List<DistributorParty>> = _retailers.asStateFlow()

    private val _distributorsError = MutableStateFlow("")
    val distributorsError: StateFlow<String> = _distributorsError.asStateFlow()

    /**
     * Party-loading bookkeeping kept across calls and not exposed as flows. partiesLoadedOnce
     * starts false, and the job reference is not cancelled when overwritten.
     */
    private var partiesFetchJob: Job? = null
    private var partiesLoadedOnce: Boolean = false
    private var lastKnownPartyFingerprint: String? = null
    /**
     * These counts and the fingerprint are nullable, so null ("not set") stays distinct from a
     * real 0 or an empty fingerprint.
     */
    private var pendingRemoteDistCount: Int? = null
    private var pendingRemoteRetailCount: Int? = null
    private var pendingPartyFingerprint: String? = null
    /**
     * Starts at 0L, which is before any recorded millisecond time.
     */
    private var lastPartyCacheSyncedAtMs: Long = 0L

    /**
     * Mutex from kotlinx.coroutines is not reentrant. A coroutine that already holds this lock and
     * asks for it again suspends forever, so nothing that runs while holding it may lock it a
     * second time.
     */
    private val profileSessionMutex = Mutex()

    private val _isScanningCard = MutableStateFlow(false)
    val isScanningCard: StateFlow<Boolean> = _isScanningCard.asStateFlow()
    /**
     * Scanning starts at IDLE, with default fields and an empty note.
     */
    private val _scanCardStage = MutableStateFlow(VisitingCardScanStage.IDLE)
    val scanCardStage: StateFlow<VisitingCardScanStage> = _scanCardStage.asStateFlow()

    private val _scannedCardFields = MutableStateFlow(VisitingCardFields())
    val scannedCardFields: StateFlow<VisitingCardFields> = _scannedCardFields.asStateFlow()

    private val _scanCardNote = MutableStateFlow("")
    val scanCardNote: StateFlow<String> = _scanCardNote.asStateFlow()

}
