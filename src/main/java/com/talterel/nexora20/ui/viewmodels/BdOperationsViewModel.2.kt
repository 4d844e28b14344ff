package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.*
import com.talterel.nexora20.data.model.BdMyDayState
import com.talterel.nexora20.data.model.PersonalTodo
import com.talterel.nexora20.data.model.PersonalTodoSummary
import com.talterel.nexora20.data.model.PjpImportConflict
import com.talterel.nexora20.data.model.TaBreakupData
import com.talterel.nexora20.data.model.TaDistributorTargetsData
import com.talterel.nexora20.data.model.TaMonthlyData
import com.talterel.nexora20.data.model.TaOthersLinesData
import com.talterel.nexora20.ui.viewmodels.core.NexoraViewModelDeps
import java.time.YearMonth
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first

/**
 * State holder for the BD operations screens, built on NexoraViewModelDeps. Each area keeps a
 * private MutableStateFlow and exposes a read-only StateFlow view of the same flow. Only this
 * class is meant to write the values; the UI reads them.
 */
class BdOperationsViewModel(internal val deps: NexoraViewModelDeps) {

    // ── My Day ─────────────────────────────────────────────────────────
    private val _myDay = MutableStateFlow(BdMyDayState())
    /**
     * The initial state is a default-constructed BdMyDayState, not null. Observers always have a
     * value to render before the first load.
     */
    val myDay: StateFlow<BdMyDayState> = _myDay

    private val _myDayError = MutableStateFlow<String?>(null)
    val myDayError: StateFlow<String?> = _myDayError

    private val _isMyDayLoading = MutableStateFlow(false)
    val isMyDayLoading: StateFlow<Boolean> = _isMyDayLoading

    private val _isPersonalTodosLoading = MutableStateFlow(false)
    private val isPersonalTodosLoading: StateFlow<Boolean> = _isPersonalTodosLoading

    private val _isPjpLoading = MutableStateFlow(false)
    val isPjpLoading: StateFlow<Boolean> = _isPjpLoading

    private val _isPjpWeekLoading = MutableStateFlow(false)
    val isPjpWeekLoading: StateFlow<Boolean> = _isPjpWeekLoading

    private val _isPjpImporting = MutableStateFlow(false)
    val isPjpImporting: StateFlow<Boolean> = _isPjpImporting

    private val _pjpImportConflict = MutableStateFlow<PjpImportConflict?>(null)
    private val pjpImportConflict: StateFlow<PjpImportConflict?> = _pjpImportConflict

    /**
     * The progress value is null by default. The pair carries two Int counts for the conflict
     * flow.
     */
    private val _pjpImportConflictProgress = MutableStateFlow<Pair<Int, Int>?>(null)
    private val pjpImportConflictProgress: StateFlow<Pair<Int, Int>?> = _pjpImportConflictProgress

    /**
     * This is a plain list, not a flow. Adding or removing conflicts here notifies no observer.
     * Only writes to pjpImportConflict and its progress pair reach the UI.
     */
    private var pjpImportConflictQueue: MutableList<PjpImportConflict> = mutableListOf()

    /**
     * A kotlinx Mutex is not reentrant. A coroutine that already holds it and calls lock again
     * suspends forever, so nested profile-session work must not take it a second time.
     */
    private val profileSessionMutex = kotlinx.coroutines.sync.Mutex()

    private val _isParty360Loading = MutableStateFlow(false)
    private val isParty360Loading: StateFlow<Boolean> = _isParty360Loading

    private val _isDistributorZoneLoading = MutableStateFlow(false)
    val isDistributorZoneLoading: StateFlow<Boolean> = _isDistributorZoneLoading

    private val _isDistributorPaymentStatusLoading = MutableStateFlow(false)
    val isDistributorPaymentStatusLoading: StateFlow<Boolean> = _isDistributorPaymentStatusLoading

    private val _isDistributorPaymentSaving = MutableStateFlow(false)
    val isDistributorPaymentSaving: StateFlow<Boolean> = _isDistributorPaymentSaving

    private val _isDistributorSecondarySalesLoading = MutableStateFlow(false)
    private val isDistributorSecondarySalesLoading: StateFlow<Boolean> = _isDistributorSecondarySalesLoading

    private val _isDistributorSecondarySalesSaving = MutableStateFlow(false)
    private val isDistributorSecondarySalesSaving: StateFlow<Boolean> = _isDistributorSecondarySalesSaving

    private val _isGrievancesLoading = MutableStateFlow(false)
    private val isGrievancesLoading: StateFlow<Boolean> = _isGrievancesLoading

    private val _isGrievanceSaving = MutableStateFlow(false)
    private val isGrievanceSaving: StateFlow<Boolean> = _isGrievanceSaving

    private val _isSoaGenerating = MutableStateFlow(false)
    private val isSoaGenerating: StateFlow<Boolean> = _isSoaGenerating

    private val _isSoaDownloading = MutableStateFlow(false)
    private val isSoaDownloading: StateFlow<Boolean> = _isSoaDownloading

    private val _isDistributorsLoading = MutableStateFlow(false)
    val isDistributorsLoading: StateFlow<Boolean> = _isDistributorsLoading

    // ── Market Visit form persisted draft ─────────────
    // The saved record-visit form draft, exposed as a StateFlow.
    // `_marketVisitDraftReady` flips to true once the first saved value
    // has been read.
    private val _marketVisitFormDraft = MutableStateFlow<com.talterel.nexora20.data.model.MarketVisitFormDraft?>(null)
    val marketVisitFormDraft: StateFlow<com.talterel.nexora20.data.model.MarketVisitFormDraft?> =
        _marketVisitFormDraft

    /**
     * The flag never returns to false in the code shown. Once the first read has finished, it
     * stays raised for the life of this instance.
     */
    private val _marketVisitDraftReady = MutableStateFlow(false)
    val marketVisitDraftReady: StateFlow<Boolean> = _marketVisitDraftReady

    // ── TA state ────────────────────
    private val _taDistributorTargets = MutableStateFlow<Map<Long, TaDistributorTargetsData>>(emptyMap())
    /**
     * All targets sit in one map keyed by Long id. Replacing the whole map emits a single update
     * to every observer, even when only one entry changed.
     */
    val taDistributorTargets: StateFlow<Map<Long, TaDistributorTargetsData>> = _taDistributorTargets

    // Breakup data keyed by year id.
    private val _taBreakupByYear = MutableStateFlow<Map<Long, TaBreakupData>>(emptyMap())
    val taBreakupByYear: StateFlow<Map<Long, TaBreakupData>> = _taBreakupByYear

    // Other-lines data keyed by year id.
    private val _taOthersLinesByYear = MutableStateFlow<Map<Long, TaOthersLinesData>>(emptyMap())
    val taOthersLinesByYear: StateFlow<Map<Long, TaOthersLinesData>> = _taOthersLinesByYear

    // Year whose target data is currently being fetched.
    private val _taTargetsLoadingYearId = MutableStateFlow<Long?>(null)
    val taTargetsLoadingYearId: StateFlow<Long?> = _taTargetsLoadingYearId

    private val _isTaSaving = MutableStateFlow(false)
    val isTaSaving: StateFlow<Boolean> = _isTaSaving

    // ── TA monthly ──────────────────
    private val _taMonthly = MutableStateFlow<TaMonthlyData?>(null)
    val taMonthly: StateFlow<TaMonthlyData?> = _taMonthly

    /**
     * The value is formatted once, when this object is built, using the device's default time
     * zone. It does not roll over when the month changes while the instance is alive. Locale.US
     * keeps the output as ASCII digits in the yyyy-MM shape on every device locale, so it stays
     * comparable with other yyyy-MM strings.
     */
    private val _taMonthlyYearMonth = MutableStateFlow(
        java.text.SimpleDateFormat("yyyy-MM", java.util.Locale.US).format(java.util.Date())
    )
    val taMonthlyYearMonth: StateFlow<String> = _taMonthlyYearMonth

    private val _isTaMonthlyLoading = MutableStateFlow(false)
    val isTaMonthlyLoading: StateFlow<Boolean> = _isTaMonthlyLoading

    private val _personalTodos = MutableStateFlow<List<PersonalTodo>>(emptyList())
    val personalTodos: StateFlow<List<PersonalTodo>> = _personalTodos

    private val _personalTodoSummary = MutableStateFlow<PersonalTodoSummary?>(null)
    val personalTodoSummary: StateFlow<PersonalTodoSummary?> = _personalTodoSummary

    private val _personalTodosError = MutableStateFlow<String?>(null)
    private val personalTodosError: StateFlow<String?> = _personalTodosError

    /** Id of the todo that can currently be undone; null when no undo is available. */
    private val _personalTodoUndoId = MutableStateFlow<Long?>(null)
    val personalTodoUndoId: StateFlow<Long?> = _personalTodoUndoId

    private val _personalTodosForReminders = MutableStateFlow<List<PersonalTodo>>(emptyList())
    val personalTodosForReminders: StateFlow<List<PersonalTodo>> = _personalTodosForReminders

    private var personalTodoBucket: String = "all"
    private var personalTodoQuery: String = ""

    // ── PJP ─────────────────────────────────────────────────────────
    private val _pjpMonth = MutableStateFlow<Map<String, Any?>?>(null)
    /**
     * The month payload is an untyped map, so readers must check and cast each value themselves. A
     * missing key and a key mapped to null both read back as null.
     */
    private val pjpMonth: StateFlow<Map<String, Any?>?> = _pjpMonth

    private val _pjpError = MutableStateFlow<String?>(null)
    private val pjpError: StateFlow<String?> = _pjpError

    // ── PJP week ──────────────────────
    // offset=0 is the current week.
    private val _pjpWeek = MutableStateFlow<PjpService.WeekResponse?>(null)
    val pjpWeek: StateFlow<PjpService.WeekResponse?> = _pjpWeek

    /**
     * The offset starts at 0, the current week. Nothing here limits its range, so any Int the
     * callers set is kept as is.
     */
    private val _pjpWeekOffset = MutableStateFlow(0)
    private val pjpWeekOffset: StateFlow<Int> = _pjpWeekOffset

    // `YYYY-MM` of the PJP month, starting at the current month.
    private var pjpYearMonth: String = YearMonth.now().toString()

    // ── Party 360 ──────────────────────────────────
    private val _party360 = MutableStateFlow<PartyEngagementData?>(null)
    val party360: StateFlow<PartyEngagementData?> = _party360

    private val _party360Error = MutableStateFlow<String?>(null)
    val party360Error: StateFlow<String?> = _party360Error

    private val _party360FromCache = MutableStateFlow(false)
    val party360FromCache: StateFlow<Boolean> = _party360FromCache

    private val _isVisitLogging = MutableStateFlow(false)
    val isVisitLogging: StateFlow<Boolean> = _isVisitLogging

    private val _isCreatingParty = MutableStateFlow(false)
    val isCreatingParty: StateFlow<Boolean> = _isCreatingParty

    private val _createPartyError = MutableStateFlow<String?>(null)
    val createPartyError: StateFlow<String?> = _createPartyError

    // ── CRM / Reports ────────────────────────────────────
    private val _dsrVisits = MutableStateFlow<List<DsrSalesVisit>>(emptyList())
    val dsrVisits: StateFlow<List<DsrSalesVisit>> = _dsrVisits

    private val _isDsrLoading = MutableStateFlow(false)
    val isDsrLoading: StateFlow<Boolean> = _isDsrLoading

    private val _isDsrSaving = MutableStateFlow(false)
    val isDsrSaving: StateFlow<Boolean> = _isDsrSaving

    private val _isDsrExporting = MutableStateFlow(false)
    val isDsrExporting: StateFlow<Boolean> = _isDsrExporting

    private val _isDsrImporting = MutableStateFlow(false)
    val isDsrImporting: StateFlow<Boolean> = _isDsrImporting

    private val _dsrError = MutableStateFlow<String?>(null)
    val dsrError: StateFlow<String?> = _dsrError

    /**
     * StateFlow drops a new value when it equals the current one. ByteArray equality is identity,
     * not content, so every freshly built array is emitted even when its bytes match the previous
     * export. Re-assigning the same array instance is not emitted.
     */
    private val _dsrExportBytes = MutableStateFlow<ByteArray?>(null)
    val dsrExportBytes: StateFlow<ByteArray?> = _dsrExportBytes

    /**
     * As with the DSR export, a new ByteArray always counts as a change because array equality is
     * by reference.
     */
    private val _partyMasterExportBytes = MutableStateFlow<ByteArray?>(null)
    val partyMasterExportBytes: StateFlow<ByteArray?> = _partyMasterExportBytes
    private val _isPartyMasterIoBusy = MutableStateFlow(false)
    val isPartyMasterIoBusy: StateFlow<Boolean> = _isPartyMasterIoBusy

    private val _distributorZone = MutableStateFlow<DistributorZoneData?>(null)
    val distributorZone: StateFlow<DistributorZoneData?> = _distributorZone
    private val _distributorZoneError = MutableStateFlow<String?>(null)
    val distributorZoneError: StateFlow<String?> = _distributorZoneError

    private val _distributorPaymentStatus = MutableStateFlow<List<DistributorPaymentStatusData>>(emptyList())
    val distributorPaymentStatus: StateFlow<List<DistributorPaymentStatusData>> = _distributorPaymentStatus
    private val _distributorPaymentStatusError = MutableStateFlow<String?>(null)
    val distributorPaymentStatusError: StateFlow<String?> = _distributorPaymentStatusError

    private val _distributorSecondarySales = MutableStateFlow<List<DistributorSecondaryEntryData>>(emptyList())
    private val distributorSecondarySales: StateFlow<List<DistributorSecondaryEntryData>> = _distributorSecondarySales
    private val _distributorSecondarySalesError = MutableStateFlow<String?>(null)
    private val distributorSecondarySalesError: StateFlow<String?> = _distributorSecondarySalesError

    private val _grievances = MutableStateFlow<List<DistributorGrievanceData>>(emptyList())
    private val grievances: StateFlow<List<DistributorGrievanceData>> = _grievances
    private val _grievanceDistributors = MutableStateFlow<List<DistributorOption>>(emptyList())
    private val grievanceDistributors: StateFlow<List<DistributorOption>> = _grievanceDistributors
    private val _grievanceOpenCount = MutableStateFlow(0)
    private val grievanceOpenCount: StateFlow<Int> = _grievanceOpenCount
    private val _grievanceClosedCount = MutableStateFlow(0)
    private val grievanceClosedCount: StateFlow<Int> = _grievanceClosedCount
    private val _grievanceError = MutableStateFlow<String?>(null)
    private val grievanceError: StateFlow<String?> = _grievanceError

    /**
     * As with the other export byte flows, a new array is emitted even when its contents repeat
     * the previous export.
     */
    private val _soaExportBytes = MutableStateFlow<ByteArray?>(null)
    /** Raw bytes of the last SOA export. */
    val soaExportBytes: StateFlow<ByteArray?> = _soaExportBytes
    private val _soaError = MutableStateFlow<String?>(null)
    private val soaError: StateFlow<String?> = _soaError
    /** Last generated SOA statement metadata. */
    private val _soaLastMeta = MutableStateFlow<DistributorSoaMeta?>(null)
    val soaLastMeta: StateFlow<DistributorSoaMeta?> = _soaLastMeta
    private val _soaStatement = MutableStateFlow<SoaStatement?>(null)
    val soaStatement: StateFlow<SoaStatement?> = _soaStatement

    /** Competitor brands. */
    private val _dsrCompetitorBrands = MutableStateFlow<List<DsrCompetitorBrand>>(emptyList())
    val dsrCompetitorBrands: StateFlow<List<DsrCompetitorBrand>> = _dsrCompetitorBrands

    /** Main-product category options. */
    private val _dsrMainCategories = MutableStateFlow(
        listOf("Bedsheet", "Towel", "Comforter", "Blanket", "Others")
    )
    /**
     * The main-category labels are singular, while the placement labels below are plural, for
     * example "Towel" here and "Towels" there. A value from one list will not match an entry in
     * the other.
     */
    val dsrMainCategories: StateFlow<List<String>> = _dsrMainCategories

    /** Low-stock reason options. */
    private val _dsrLowStockReasons = MutableStateFlow(
        listOf("Price", "Margin", "Designs", "Availability", "Distributor service",
            "Credit", "Slow movement", "Quality issue", "Lack of schemes", "Other")
    )
    val dsrLowStockReasons: StateFlow<List<String>> = _dsrLowStockReasons

    /** Visit issue options. */
    private val _dsrVisitIssues = MutableStateFlow(
        listOf(
            "Stock availability", "Delivery delay",
            "Damaged/defective product", "Packing issue", "Replacement/claim pending",
            "Billing issue",
            "Distributor issue", "Scheme/claim issue", "Price issue",
            "No sales support", "Other",
        )
    )
    val dsrVisitIssues: StateFlow<List<String>> = _dsrVisitIssues

    /** Placement category options. */
    private val _dsrPlacementCategories = MutableStateFlow(
        listOf("Bedsheets", "Towels", "Comforters", "Blankets", "Pillows", "Other")
    )
    val dsrPlacementCategories: StateFlow<List<String>> = _dsrPlacementCategories

    /** Saved DSR drafts. */
    private val _dsrDrafts = MutableStateFlow<List<DsrDraft>>(emptyList())
    val dsrDrafts: StateFlow<List<DsrDraft>> = _dsrDrafts

    /** Open working days. */
    private val _dsrOpenDates = MutableStateFlow<List<DsrService.OpenWorkingDay>>(emptyList())
    val dsrOpenDates: StateFlow<List<DsrService.OpenWorkingDay>> = _dsrOpenDates

    /** Whether the working day is closed; null when not yet known. */
    private val _dsrWorkingDayClosed = MutableStateFlow<Boolean?>(null)
    val dsrWorkingDayClosed: StateFlow<Boolean?> = _dsrWorkingDayClosed

    /** Years available for the report calendar. */
    private val _dsrReportYears = MutableStateFlow<List<Int>>(emptyList())
    val dsrReportYears: StateFlow<List<Int>> = _dsrReportYears

    /** Daily archive entries for the selected month. */
    private val _dsrArchiveVisits = MutableStateFlow<List<DsrService.ArchiveDay>>(emptyList())
    val dsrArchiveVisits: StateFlow<List<DsrService.ArchiveDay>> = _dsrArchiveVisits

    /** In-flight flag for the archive month fetch. */
    private val _isDsrArchiveLoading = MutableStateFlow(false)
    val isDsrArchiveLoading: StateFlow<Boolean> = _isDsrArchiveLoading

    /** Distributors still needing resolution. */
    private val _dsrResolveCandidates = MutableStateFlow<List<DsrService.ResolveCandidate>>(emptyList())
    val dsrResolveCandidates: StateFlow<List<DsrService.ResolveCandidate>> = _dsrResolveCandidates

    // ── Distributor approach ──────────────
    private val _approachDistributors = MutableStateFlow<List<ApproachDistributor>>(emptyList())
    val approachDistributors: StateFlow<List<ApproachDistributor>> = _approachDistributors

    private val _isApproachLoading = MutableStateFlow(false)
    val isApproachLoading: StateFlow<Boolean> = _isApproachLoading

    private val _isApproachSaving = MutableStateFlow(false)
    val isApproachSaving: StateFlow<Boolean> = _isApproachSaving

    private val _approachError = MutableStateFlow<String?>(null)
    val approachError: StateFlow<String?> = _approachError

    // ── Call List ────────────────────────────────────
    private val _callListBatches = MutableStateFlow<List<CallBatch>>(emptyList())
    private val callListBatches: StateFlow<List<CallBatch>> = _callListBatches

    private val _callListActive = MutableStateFlow<CallBatch?>(null)
    private val callListActive: StateFlow<CallBatch?> = _callListActive

    private val _callListRows = MutableStateFlow<List<CallListRow>>(emptyList())
    private val callListRows: StateFlow<List<CallListRow>> = _callListRows

    private val _callListTotal = MutableStateFlow(0)
    private val callListTotal: StateFlow<Int> = _callListTotal

    private val _isCallListLoading = MutableStateFlow(false)
    private val isCallListLoading: StateFlow<Boolean> = _isCallListLoading

    private val _isCallListSaving = MutableStateFlow(false)
    private val isCallListSaving: StateFlow<Boolean> = _isCallListSaving

    private val _callListError = MutableStateFlow<String?>(null)
    private val callListError: StateFlow<String?> = _callListError

    // ── Daily Call Flow ──────────────────────────────────
    // Today's retailer queue.
    private val _dailyRetailerQueue = MutableStateFlow<List<DailyQueueEntry>>(emptyList())
    val dailyRetailerQueue: StateFlow<List<DailyQueueEntry>> = _dailyRetailerQueue
    // Daily call questions.
    private val _dailyCallQuestions = MutableStateFlow<List<DailyQuestion>>(emptyList())
    val dailyCallQuestions: StateFlow<List<DailyQuestion>> = _dailyCallQuestions
    // Reference items for the daily questions.
    private val _dailyQuestionRefs = MutableStateFlow<List<QuestionRef>>(emptyList())
    val dailyQuestionRefs: StateFlow<List<QuestionRef>> = _dailyQuestionRefs

    // Loaded day archive.
    private val _dailyCallArchive = MutableStateFlow<DailyCallArchive?>(null)
    val dailyCallArchive: StateFlow<DailyCallArchive?> = _dailyCallArchive
    // The day the loaded archive belongs to.
    private val _dailyCallArchiveDay = MutableStateFlow<String?>(null)
    val dailyCallArchiveDay: StateFlow<String?> = _dailyCallArchiveDay

    private val _distributors = MutableStateFlow<List<com.talterel.nexora20.data.model.Distributor>>(emptyList())
    val distributors: StateFlow<List<com.talterel.nexora20.data.model.Distributor>> = _distributors
    private val _retailers = MutableStateFlow<List<com.talterel.nexora20.data.model.Retailer>>(emptyList())
    val retailers: StateFlow<List<com.talterel.nexora20.data.model.Retailer>> = _retailers
    private val _distributorsError = MutableStateFlow<String?>(null)
    val distributorsError: StateFlow<String?> = _distributorsError

    // ── Business Card Scan ───────────────────────────────
    /** `true` while the scan is in flight. */
    private val _isScanningCard = MutableStateFlow(false)
    val isScanningCard: StateFlow<Boolean> = _isScanningCard

    /** Current scan stage. Null when idle. */
    private val _scanCardStage = MutableStateFlow<String?>(null)
    val scanCardStage: StateFlow<String?> = _scanCardStage

    /** Business card fields read by the scan. Null when no scan was run. */
    private val _scannedCardFields = MutableStateFlow<Map<String, String>?>(null)
    val scannedCardFields: StateFlow<Map<String, String>?> = _scannedCardFields

    /** Notice shown when the scan returned nothing. */
    private val _scanCardNote = MutableStateFlow<String?>(null)
    val scanCardNote: StateFlow<String?> = _scanCardNote

    /**
     * Nothing here runs in the constructor body itself. Until the launched block reaches its first
     * read, the draft stays null and the ready flag stays false.
     */
    init {
        // Read the saved market visit form draft once, mark it ready,
        // then keep following later changes.
        deps.launchAfterReady {
            // first() suspends until the token manager's flow emits once. The draft value is
            // stored before the ready flag is raised, so anyone who waits for
            // marketVisitDraftReady to become true already sees the restored draft, or null when
            // nothing is saved.
            val first = deps.tokenManager.marketVisitFormDraft.first()
            _marketVisitFormDraft.value = first
            // Before this flag turns true, a null draft means "not read yet". After it, a null
            // draft means "no draft saved". Screens should wait for the flag before they fill or
            // clear the form.
            _marketVisitDraftReady.value = true
            // Keep the StateFlow synced with later changes
            deps.tokenManager.marketVisitFormDraft.collect { draft ->
                _marketVisitFormDraft.value = draft
            }
        }
    }

}
