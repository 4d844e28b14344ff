package com.talterel.nexora20.ui.viewmodels

import android.content.Context
import androidx.lifecycle.ViewModel
import com.talterel.nexora20.data.model.ArticleMaster
import com.talterel.nexora20.data.model.ArticleMasterManualCreateRequest
import com.talterel.nexora20.data.model.HopBankEntry
import com.talterel.nexora20.data.model.HopBankEntryRequest
import com.talterel.nexora20.data.model.HopCreateBankAccountRequest
import com.talterel.nexora20.data.model.HopCreateComplaintRequest
import com.talterel.nexora20.data.model.HopCreateDispatchRequest
import com.talterel.nexora20.data.model.HopCreateOrderRequest
import com.talterel.nexora20.data.model.HopCreateProductRequest
import com.talterel.nexora20.data.model.HopCreateSampleRequest
import com.talterel.nexora20.data.model.HopGstr1Report
import com.talterel.nexora20.data.model.HopStockJournalRequest
import com.talterel.nexora20.ui.viewmodels.core.NexoraAuthCoordinator
import kotlinx.coroutines.flow.StateFlow
import java.io.IOException

/**
 * Facade: every member forwards its arguments unchanged to one of two view models owned here, so
 * screens holding this single instance reach both the hop data and the order-desk upload and PDF
 * flows. Behaviour lives in the delegates, and a signature changed here must still match the
 * delegate's.
 */
class AuthViewModel : ViewModel(), NexoraAuthCoordinator {
    /**
     * Created directly rather than through a ViewModelProvider, so this instance alone owns it and
     * its state is shared with no other holder.
     */
    private val hop = HopViewModel()

    /**
     * Unlike the other fetchers, showWakeUi has no default here, so every caller must choose it.
     */
    fun fetchHopProducts(showWakeUi: Boolean) = hop.fetchHopProducts(showWakeUi)
    /**
     * Kotlin resolves default arguments at the declaration being called, so callers of this class
     * get true here, whatever default the delegate declares.
     */
    fun fetchHopBankAccounts(showWakeUi: Boolean = true) = hop.fetchHopBankAccounts(showWakeUi)
    /**
     * Returns the delegate's flow itself, so collectors see every update the delegate makes.
     */
    fun getHopBankEntries(): StateFlow<List<HopBankEntry>> = hop.getHopBankEntries()
    /**
     * Suspends, so it must be called from a coroutine. The Boolean is the delegate's result,
     * passed back unchanged.
     */
    suspend fun createHopBankAccount(request: HopCreateBankAccountRequest): Boolean =
        hop.createHopBankAccount(request)
    suspend fun createHopBankEntry(request: HopBankEntryRequest): Boolean =
        hop.createHopBankEntry(request)
    fun fetchHopStock(showWakeUi: Boolean = true) = hop.fetchHopStock(showWakeUi)
    suspend fun createHopStockJournal(request: HopStockJournalRequest): Boolean =
        hop.createHopStockJournal(request)
    suspend fun createHopProduct(request: HopCreateProductRequest): Boolean =
        hop.createHopProduct(request)
    suspend fun updateHopProduct(productId: Long, request: HopCreateProductRequest): Boolean =
        hop.updateHopProduct(productId, request)
    suspend fun createHopSample(request: HopCreateSampleRequest): Boolean =
        hop.createHopSample(request)
    suspend fun createHopDispatch(request: HopCreateDispatchRequest): Boolean =
        hop.createHopDispatch(request)
    suspend fun createHopComplaint(request: HopCreateComplaintRequest): Boolean =
        hop.createHopComplaint(request)
    suspend fun createHopOrder(request: HopCreateOrderRequest): Boolean = hop.createHopOrder(request)
    fun fetchHopGstHsn(showWakeUi: Boolean = true, from: String? = null, to: String? = null) =
        hop.fetchHopGstHsn(showWakeUi, from, to)
    fun getHopGstr1(): StateFlow<HopGstr1Report?> = hop.getHopGstr1()
    fun fetchHopBooks(showWakeUi: Boolean = true, from: String? = null, to: String? = null) =
        hop.fetchHopBooks(showWakeUi, from, to)
    fun fetchHopBooksCatalog(showWakeUi: Boolean = true) = hop.fetchHopBooksCatalog(showWakeUi)
    suspend fun loadHopBookReport(key: String, from: String?, to: String?) =
        hop.loadHopBookReport(key, from, to)
    suspend fun loadHopBookInsights(key: String, from: String?, to: String?) =
        hop.loadHopBookInsights(key, from, to)
    fun fetchHopOverdueBills(showWakeUi: Boolean = true) = hop.fetchHopOverdueBills(showWakeUi)
    suspend fun hopPaymentReminderText(txnId: Long) = hop.hopPaymentReminderText(txnId)
    fun fetchHopStockReorder(showWakeUi: Boolean = true) = hop.fetchHopStockReorder(showWakeUi)
    fun fetchHopItemSettings(showWakeUi: Boolean = true) = hop.fetchHopItemSettings(showWakeUi)
    suspend fun createHopItemCategory(name: String) = hop.createHopItemCategory(name)
    suspend fun createHopUnit(name: String) = hop.createHopUnit(name)
    suspend fun closeHopCheque(id: Long, accountId: Long, date: String? = null) =
        hop.closeHopCheque(id, accountId, date)
    suspend fun reopenHopCheque(id: Long) = hop.reopenHopCheque(id)
    suspend fun loadHopOpenBills(paymentType: Int, partyType: String, partyId: Long) =
        hop.loadHopOpenBills(paymentType, partyType, partyId)
    suspend fun loadHopExpenseCategories(kind: String? = null) = hop.loadHopExpenseCategories(kind)
    suspend fun hopConvertDraft(fromTxnId: Long, toType: Int) = hop.hopConvertDraft(fromTxnId, toType)
    suspend fun hopAiReadBillBytes(bytes: ByteArray, filename: String, mime: String) =
        hop.hopAiReadBillBytes(bytes, filename, mime)
    suspend fun loadHopPrintTheme() = hop.loadHopPrintTheme()
    suspend fun setHopPrintTheme(themeId: String) = hop.setHopPrintTheme(themeId)
    suspend fun loadHopRecycleBin() = hop.loadHopRecycleBin()
    suspend fun restoreHopRecycle(kind: String, id: Long) = hop.restoreHopRecycle(kind, id)
    suspend fun loadHopLoans() = hop.loadHopLoans()
    suspend fun createHopLoan(name: String, opening: Double) = hop.createHopLoan(name, opening)
    suspend fun loadHopFixedAssets() = hop.loadHopFixedAssets()
    suspend fun createHopFixedAsset(name: String, cost: Double, lifeMonths: Int) =
        hop.createHopFixedAsset(name, cost, lifeMonths)
    suspend fun runHopDepreciation() = hop.runHopDepreciation()
    suspend fun loadHopFinancialYears() = hop.loadHopFinancialYears()
    suspend fun closeHopFinancialYear(id: Long) = hop.closeHopFinancialYear(id)
    /**
     * The annotation only informs Java callers. Kotlin callers get no compile-time check and must
     * catch IOException themselves, since an export failure reaches them as a thrown exception.
     */
    @Throws(IOException::class)
    suspend fun downloadHopTallyExport(kind: String, from: String?, to: String?) =
        hop.downloadHopTallyExport(kind, from, to)
    /**
     * qty defaults to 0.0 when the caller leaves it out.
     */
    suspend fun hopSuggestRateForLine(
        partyType: String,
        partyId: Long,
        itemName: String,
        qty: Double = 0.0,
    ) = hop.hopSuggestRateForLine(partyType, partyId, itemName, qty)
    suspend fun hopEntryWarningsCheck(body: Map<String, Any?>) = hop.hopEntryWarningsCheck(body)
    fun fetchHopSamples(showWakeUi: Boolean = true) = hop.fetchHopSamples(showWakeUi)
    fun fetchHopDispatches(showWakeUi: Boolean = true) = hop.fetchHopDispatches(showWakeUi)
    fun fetchHopComplaints(showWakeUi: Boolean = true) = hop.fetchHopComplaints(showWakeUi)
    fun fetchHopCommissionInvoices(showWakeUi: Boolean = true) =
        hop.fetchHopCommissionInvoices(showWakeUi)
    fun fetchHopVendors(showWakeUi: Boolean = true) = hop.fetchHopVendors(showWakeUi)
    fun fetchHopReport(reportKey: String, showWakeUi: Boolean = true) =
        hop.fetchHopReport(reportKey, showWakeUi)
    fun fetchHopCustomerDash(showWakeUi: Boolean = true) = hop.fetchHopCustomerDash(showWakeUi)
    fun fetchHopRateCompare(showWakeUi: Boolean = true) = hop.fetchHopRateCompare(showWakeUi)
    fun fetchHopFabricBank(showWakeUi: Boolean = true) = hop.fetchHopFabricBank(showWakeUi)
    fun saveHopMonthlyTarget(period: String, amount: Double) = hop.saveHopMonthlyTarget(period, amount)
    /**
     * This overload calls the delegate's two-argument form, not the three-argument one below, so
     * what happens to notes when deleteNotes is not given is decided by the delegate.
     */
    fun wipeHopBusinessData(password: String, onDone: (Boolean, String) -> Unit) =
        hop.wipeHopBusinessData(password, onDone)
    fun wipeHopBusinessData(
        password: String,
        deleteNotes: Boolean,
        onDone: (Boolean, String) -> Unit,
    ) = hop.wipeHopBusinessData(password, deleteNotes, onDone)

    fun fetchArticles() = hop.fetchArticles()

    fun clearManualAmError() = hop.clearManualAmError()

    fun createManualArticle(
        request: ArticleMasterManualCreateRequest,
        onDone: (Boolean) -> Unit = {},
    ) = hop.createManualArticle(request, onDone)

    fun openArticleDetail(article: ArticleMaster) = hop.openArticleDetail(article)

    fun clearArticleDetail() = hop.clearArticleDetail()

    fun startArticleMasterUpload(bytes: ByteArray, filename: String) =
        hop.startArticleMasterUpload(bytes, filename)

    fun confirmAmUploadCategory(category: String, seasonTag: String?) =
        hop.confirmAmUploadCategory(category, seasonTag)

    fun applyAmConflictResolutions(resolutions: Map<String, String>) =
        hop.applyAmConflictResolutions(resolutions)

    fun cancelAmUpload() = hop.cancelAmUpload()

    fun fetchMyProfile() = hop.fetchMyProfile()
    fun fetchCompanyProfile() = hop.fetchCompanyProfile()
    fun saveCompanyProfileOnly(companyName: String, gstNumber: String?) =
        hop.saveCompanyProfileOnly(companyName, gstNumber)
    fun saveMyProfile(
        username: String,
        fullName: String,
        email: String,
        phone: String,
        newPassword: String?,
        companyName: String? = null,
        gstNumber: String? = null,
        employeeId: String? = null,
        onSuccess: () -> Unit = {},
    ) = hop.saveMyProfile(
        username,
        fullName,
        email,
        phone,
        newPassword,
        companyName,
        gstNumber,
        employeeId,
        onSuccess,
    )

    /**
     * Like hop, created directly, so it is owned only by this instance.
     */
    private val orderDesk = OrderDeskViewModel()

    fun clearFoUploadError() = orderDesk.clearFoUploadError()

    fun cancelFoUpload() = orderDesk.cancelFoUpload()

    fun startFilledOrderUpload(bytes: ByteArray, filename: String) =
        orderDesk.startFilledOrderUpload(bytes, filename)

    fun confirmFoDistributorSuggested() = orderDesk.confirmFoDistributorSuggested()

    fun rejectFoDistributorSuggested() = orderDesk.rejectFoDistributorSuggested()

    fun confirmFoDistributorManual(distributorId: Long) =
        orderDesk.confirmFoDistributorManual(distributorId)

    fun confirmFoQtyColumn(columnLabel: String) = orderDesk.confirmFoQtyColumn(columnLabel)

    fun confirmFoSeason(season: String?, useLastSeason: Boolean) =
        orderDesk.confirmFoSeason(season, useLastSeason)

    /**
     * Both flags default to false. confirmFoMerge and confirmFoReplace below reach separate
     * delegate methods and do not route through this call.
     */
    fun confirmFoSave(
        replaceExisting: Boolean = false,
        mergeExisting: Boolean = false,
    ) = orderDesk.confirmFoSave(replaceExisting, mergeExisting)

    fun confirmFoMerge() = orderDesk.confirmFoMerge()

    fun confirmFoReplace() = orderDesk.confirmFoReplace()

    fun openOrderPdf(kind: String) = orderDesk.openOrderPdf(kind)

    fun openLifecyclePdf(trackingId: Long, kind: String, title: String? = null) =
        orderDesk.openLifecyclePdf(trackingId, kind, title)

    /**
     * Only this PDF opener takes a Context. This class hands it to the delegate and does not keep
     * it.
     */
    fun openOrderMatchPdf(context: Context, soNumber: String, kind: String) =
        orderDesk.openOrderMatchPdf(context, soNumber, kind)

    fun clearPendingOrderPdf() = orderDesk.clearPendingOrderPdf()

    fun fetchPaymentCollection(force: Boolean = false) = orderDesk.fetchPaymentCollection(force)

}
