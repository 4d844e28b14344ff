package com.talterel.nexora20.ui.viewmodels

import androidx.lifecycle.ViewModel
import com.talterel.nexora20.data.model.MarketVisitFormDraft
import com.talterel.nexora20.data.model.TaManualCategoryCatalogItem
import com.talterel.nexora20.data.model.TaOthersLinesData
import com.talterel.nexora20.ui.viewmodels.core.NexoraAuthCoordinator

/**
 * Forwards order desk and BD operations requests to the matching view models.
 */
class AuthViewModel : ViewModel(), NexoraAuthCoordinator {

    /**
     * Both delegates are built with plain constructors rather than through a ViewModelProvider, so
     * no ViewModelStore holds them. This instance alone owns them, and their state is reachable
     * only through this class, not by a screen that obtains its own OrderDeskViewModel or
     * BdOperationsViewModel.
     */
    private val orderDesk = OrderDeskViewModel()
    private val bdOperations = BdOperationsViewModel()

    /**
     * Every member has an expression body, so its return type is inferred from the delegate.
     * Changing what a delegate returns changes this class's public signature with no edit here.
     */
    fun deletePaymentCollectionEntry(entryId: Long, onDone: ((Boolean) -> Unit)? = null) =
        orderDesk.deletePaymentCollectionEntry(entryId, onDone)

    /**
     * Unlike deletePaymentCollectionEntry, onDone has no default here, so callers must always pass
     * it, even if only as null.
     */
    fun addPaymentCollectionEntry(
        distributorId: Long,
        trackingId: Long,
        amount: Double,
        paymentDate: String,
        note: String?,
        onDone: ((Boolean) -> Unit)?
    ) = orderDesk.addPaymentCollectionEntry(distributorId, trackingId, amount, paymentDate, note, onDone)

    fun analyzeSoPack(bytes: ByteArray, filename: String) =
        orderDesk.analyzeSoPack(bytes, filename)

    fun confirmSoPackFoMatch(filledOrderId: Long) = orderDesk.confirmSoPackFoMatch(filledOrderId)
    fun dismissSoPackFoPick() = orderDesk.dismissSoPackFoPick()
    fun requestSoDirectAmFromFoPick() = orderDesk.requestSoDirectAmFromFoPick()
    fun dismissSoDirectAmConfirm() = orderDesk.dismissSoDirectAmConfirm()
    fun confirmSoDirectAmSave() = orderDesk.confirmSoDirectAmSave()
    fun dismissNoSheet() = orderDesk.dismissNoSheet()
    fun confirmNoSheetSave(decisions: Map<String, String?>) = orderDesk.confirmNoSheetSave(decisions)
    fun nameRfa(rfa: String, name: String, category: String?, onDone: (Boolean) -> Unit) =
        orderDesk.nameRfa(rfa, name, category, onDone)
    fun recheckNoSheet() = orderDesk.recheckNoSheet()
    fun openNoSheetFirstRun() = orderDesk.openNoSheetFirstRun()
    fun dismissSoReplaceConfirm() = orderDesk.dismissSoReplaceConfirm()
    fun dismissSoSplitOrAdditional() = orderDesk.dismissSoSplitOrAdditional()
    fun confirmSoReplace() = orderDesk.confirmSoReplace()
    fun confirmSoAdditional() = orderDesk.confirmSoAdditional()
    fun confirmSoSplit(parentSoNumber: String) = orderDesk.confirmSoSplit(parentSoNumber)
    fun clearSoPackState() = orderDesk.clearSoPackState()

    /**
     * A default declared here is what the delegate always receives through this path, so the
     * delegate's own default for the same parameter never applies. Keep the two in step when
     * either changes.
     */
    fun fetchFilledOrders(notifyOnSuccess: Boolean = false) = orderDesk.fetchFilledOrders(notifyOnSuccess)
    fun openFilledOrderDetail(orderId: Long) = orderDesk.openFilledOrderDetail(orderId)
    fun clearFilledOrderDetail() = orderDesk.clearFilledOrderDetail()
    fun deleteFilledOrder(orderId: Long) = orderDesk.deleteFilledOrder(orderId)
    fun deleteSelectedFilledOrders(ids: List<Long>) = orderDesk.deleteSelectedFilledOrders(ids)
    fun deleteOrderTracking(trackingId: Long) = orderDesk.deleteOrderTracking(trackingId)
    fun deleteSelectedOrderTracking(ids: List<Long>) = orderDesk.deleteSelectedOrderTracking(ids)
    fun clearOrderMatchMultiSoConflict() = orderDesk.clearOrderMatchMultiSoConflict()
    fun deleteOrderMatchRun(runId: Long, confirmAll: Boolean = false) = orderDesk.deleteOrderMatchRun(runId, confirmAll)
    fun deleteOrderMatchSo(runId: Long, soNumber: String) = orderDesk.deleteOrderMatchSo(runId, soNumber)
    fun deleteSelectedOrderMatchRuns(ids: List<Long>) = orderDesk.deleteSelectedOrderMatchRuns(ids)
    fun fetchOrderLifecycleList(notifyOnSuccess: Boolean = false) = orderDesk.fetchOrderLifecycleList(notifyOnSuccess)
    fun fetchAutoMatchNeedsAttention() = orderDesk.fetchAutoMatchNeedsAttention()
    fun fetchOrderMatchRuns(notifyOnSuccess: Boolean = false) = orderDesk.fetchOrderMatchRuns(notifyOnSuccess)
    fun openOrderMatchDetail(runId: Long, focusSoNumber: String? = null) =
        orderDesk.openOrderMatchDetail(runId, focusSoNumber)
    fun clearOrderMatchDetail() = orderDesk.clearOrderMatchDetail()
    fun refreshPendingSoRollup(force: Boolean = false) = orderDesk.refreshPendingSoRollup(force)

    fun updateMarketVisitFormDraft(draft: MarketVisitFormDraft) = bdOperations.updateMarketVisitFormDraft(draft)
    fun clearMarketVisitFormDraft() = bdOperations.clearMarketVisitFormDraft()

    fun fetchMyDay(providedToken: String? = null, showWakeUi: Boolean = true) =
        bdOperations.fetchMyDay(providedToken, showWakeUi)

    /**
     * manual, so and ci are all Boolean and passed by position, so they must stay in the same
     * order as in the delegate's signature.
     */
    fun saveTaAchievementChannels(
        yearId: Long,
        manual: Boolean,
        so: Boolean,
        ci: Boolean,
        onDone: (Boolean) -> Unit = {},
    ) = bdOperations.saveTaAchievementChannels(yearId, manual, so, ci, onDone)

    fun loadTaDistributorTargets(yearId: Long, force: Boolean = false) =
        bdOperations.loadTaDistributorTargets(yearId, force)

    fun loadTaBreakup(yearId: Long, force: Boolean = false) = bdOperations.loadTaBreakup(yearId, force)

    fun loadTaYearDetail(yearId: Long, force: Boolean = false) = bdOperations.loadTaYearDetail(yearId, force)

    fun clearTaWorkspaceCaches() = bdOperations.clearTaWorkspaceCaches()

    /**
     * All arguments are forwarded by position. targetRupees and achievementRupees are both Double,
     * so if the parameter order here and in the delegate drifts apart, the code still compiles and
     * the two amounts are silently swapped.
     */
    fun saveTaDistributorTargetAndAchievement(
        yearId: Long,
        distributorName: String,
        targetRupees: Double,
        achievementRupees: Double,
        nick: String? = null,
        categories: List<Pair<String, Double>> = emptyList(),
        secondarySalesRupees: Double? = null,
        manualThroughMonth: Int? = null,
        onDone: ((Boolean) -> Unit)? = null,
    ) = bdOperations.saveTaDistributorTargetAndAchievement(
        yearId, distributorName, targetRupees, achievementRupees, nick,
        categories, secondarySalesRupees, manualThroughMonth, onDone,
    )

    fun addTaManualCategory(name: String, onDone: (Boolean, List<TaManualCategoryCatalogItem>) -> Unit) =
        bdOperations.addTaManualCategory(name, onDone)

    fun deleteTaManualCategory(name: String, onDone: (Boolean, List<TaManualCategoryCatalogItem>) -> Unit) =
        bdOperations.deleteTaManualCategory(name, onDone)

    fun loadTaOthersLinesAsync(yearId: Long, onResult: (TaOthersLinesData?) -> Unit = {}) =
        bdOperations.loadTaOthersLinesAsync(yearId, onResult)

    fun saveTaOthersLines(
        yearId: Long,
        targetRupees: Double,
        lines: List<Pair<String, Double>>,
        categories: List<Pair<String, Double>> = emptyList(),
        onDone: ((Boolean) -> Unit)? = null,
    ) = bdOperations.saveTaOthersLines(yearId, targetRupees, lines, categories, onDone)

    fun fetchDistributorZone(yearId: Long? = null, force: Boolean = false) =
        bdOperations.fetchDistributorZone(yearId, force)

    fun fetchDistributorPaymentStatus(force: Boolean = false, showWakeUi: Boolean = true) =
        bdOperations.fetchDistributorPaymentStatus(force, showWakeUi)

    /**
     * season and category are both String and passed by position, so their order must match the
     * delegate's.
     */
    fun addDistributorPaymentDeposit(
        distributorId: Long,
        season: String,
        category: String,
        amount: Double,
        paymentDate: String,
        note: String?,
        onDone: ((Boolean) -> Unit)? = null,
    ) = bdOperations.addDistributorPaymentDeposit(
        distributorId, season, category, amount, paymentDate, note, onDone,
    )

    fun updateDistributorPaymentDeposit(
        depositId: Long,
        amount: Double,
        paymentDate: String,
        note: String?,
        onDone: ((Boolean) -> Unit)? = null,
    ) = bdOperations.updateDistributorPaymentDeposit(depositId, amount, paymentDate, note, onDone)

    fun deleteDistributorPaymentDeposit(
        depositId: Long,
        onDone: ((Boolean) -> Unit)? = null,
    ) = bdOperations.deleteDistributorPaymentDeposit(depositId, onDone)

    /**
     * The same positional season and category pair as addDistributorPaymentDeposit, so the order
     * must match the delegate's here too.
     */
    fun setDistributorCdRate(
        distributorId: Long,
        season: String,
        category: String,
        cdPercent: Double,
        onDone: ((Boolean) -> Unit)? = null,
    ) = bdOperations.setDistributorCdRate(distributorId, season, category, cdPercent, onDone)

    /**
     * The same positional season and category pair as addDistributorPaymentDeposit, so the order
     * must match the delegate's here too.
     */
    fun setDistributorTdsApplicable(
        distributorId: Long,
        season: String,
        category: String,
        tdsApplicable: Boolean,
        onDone: ((Boolean) -> Unit)? = null,
    ) = bdOperations.setDistributorTdsApplicable(distributorId, season, category, tdsApplicable, onDone)

    fun fetchGrievances(force: Boolean = false, showWakeUi: Boolean = true) =
        bdOperations.fetchGrievances(force, showWakeUi)

    /**
     * problemText, problemDate and complaintMode are all String and passed by position, so a
     * reordering on either side compiles and misroutes the values.
     */
    fun createGrievance(
        distributorId: Long,
        problemText: String,
        problemDate: String,
        complaintMode: String,
        emailSubject: String?,
        linkTodoId: Long? = null,
        onDone: ((Boolean) -> Unit)? = null,
    ) = bdOperations.createGrievance(
        distributorId, problemText, problemDate, complaintMode, emailSubject, linkTodoId, onDone,
    )

    fun resolveGrievance(
        grievanceId: Long,
        solutionText: String,
        onDone: ((Boolean) -> Unit)? = null,
    ) = bdOperations.resolveGrievance(grievanceId, solutionText, onDone)

    fun addGrievanceFollowUp(
        grievanceId: Long,
        followUpText: String,
        onDone: ((Boolean, String) -> Unit)? = null,
    ) = bdOperations.addGrievanceFollowUp(grievanceId, followUpText, onDone)

    fun fetchDistributorSecondarySales(force: Boolean = false) =
        bdOperations.fetchDistributorSecondarySales(force)

    /**
     * year and month are both Int and passed by position. Swapping them in either signature would
     * file, for example, month 3 of a year as year 3.
     */
    fun upsertDistributorSecondarySale(
        distributorId: Long,
        year: Int,
        month: Int,
        amount: Double,
        note: String?,
        onDone: ((Boolean) -> Unit)? = null,
    ) = bdOperations.upsertDistributorSecondarySale(
        distributorId, year, month, amount, note, onDone,
    )

    fun deleteDistributorSecondarySale(
        entryId: Long,
        onDone: ((Boolean) -> Unit)? = null,
    ) = bdOperations.deleteDistributorSecondarySale(entryId, onDone)

    fun generateStatementOfAccount(bytes: ByteArray, filename: String) =
        bdOperations.generateStatementOfAccount(bytes, filename)

    fun downloadStatementOfAccountExcel() = bdOperations.downloadStatementOfAccountExcel()
    fun clearSoaStatement() = bdOperations.clearSoaStatement()

    fun clearSoaExport() = bdOperations.clearSoaExport()

    fun saveTaDistributorTarget(
        yearId: Long,
        distributorName: String,
        targetRupees: Double,
        nick: String? = null,
        onDone: ((Boolean) -> Unit)? = null,
    ) = bdOperations.saveTaDistributorTarget(yearId, distributorName, targetRupees, nick, onDone)

    fun createTaYear(yearLabel: String, onDone: ((Boolean) -> Unit)? = null) =
        bdOperations.createTaYear(yearLabel, onDone)

    fun saveTaFyManualTarget(
        yearId: Long,
        targetRupees: Double,
        confirmBoth: Boolean = false,
        onNeedsConfirm: ((String, String) -> Unit)? = null,
        onDone: ((Boolean) -> Unit)? = null,
    ) = bdOperations.saveTaFyManualTarget(yearId, targetRupees, confirmBoth, onNeedsConfirm, onDone)

}
