package com.talterel.nexora20.data.repository

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.talterel.nexora20.data.api.ApiService
import com.talterel.nexora20.data.api.RetrofitClient
import com.talterel.nexora20.data.model.ApiResponse
import com.talterel.nexora20.data.model.ApproachDistributor
import com.talterel.nexora20.data.model.ApproachDistributorListResponse
import com.talterel.nexora20.data.model.ApproachDistributorNoteRequest
import com.talterel.nexora20.data.model.ApproachDistributorRequest
import com.talterel.nexora20.data.model.ArticleMasterDetailResponse
import com.talterel.nexora20.data.model.ArticleMasterListResponse
import com.talterel.nexora20.data.model.ArticleMasterManualCreateRequest
import com.talterel.nexora20.data.model.ArticleMasterManualCreateResponse
import com.talterel.nexora20.data.model.ArticleMasterUploadResponse
import com.talterel.nexora20.data.model.ArticlePriceHistoryResponse
import com.talterel.nexora20.data.model.ArticleSeasonPricesResponse
import com.talterel.nexora20.data.model.AskNexoraRequest
import com.talterel.nexora20.data.model.AskNexoraResponse
import com.talterel.nexora20.data.model.AskNexoraTroubleshootListData
import com.talterel.nexora20.data.model.AutoMatchLogList
import com.talterel.nexora20.data.model.BillingConfigStatus
import com.talterel.nexora20.data.model.BillingProductsData
import com.talterel.nexora20.data.model.BulkDeleteData
import com.talterel.nexora20.data.model.BulkDeleteResponse
import com.talterel.nexora20.data.model.CallListBatch
import com.talterel.nexora20.data.model.CallListRow
import com.talterel.nexora20.data.model.CallListRowUpdateRequest
import com.talterel.nexora20.data.model.CallListRowsPage
import com.talterel.nexora20.data.model.CompanyProfileData
import com.talterel.nexora20.data.model.ConfirmFoQtyColumnRequest
import com.talterel.nexora20.data.model.CreateDistributorRequest
import com.talterel.nexora20.data.model.CreateGrievanceRequest
import com.talterel.nexora20.data.model.CreateRetailerRequest
import com.talterel.nexora20.data.model.Customer
import com.talterel.nexora20.data.model.DeleteAccountRequest
import com.talterel.nexora20.data.model.DistributorParty
import com.talterel.nexora20.data.model.DistributorPaymentDepositRequest
import com.talterel.nexora20.data.model.DistributorPaymentDepositResponse
import com.talterel.nexora20.data.model.DistributorPaymentStatusResponse
import com.talterel.nexora20.data.model.DistributorSecondarySalesResponse
import com.talterel.nexora20.data.model.DistributorSecondarySalesUpsertRequest
import com.talterel.nexora20.data.model.DistributorSecondarySalesUpsertResponse
import com.talterel.nexora20.data.model.DistributorZoneResponse
import com.talterel.nexora20.data.model.DsrCompetitorBrandRequest
import com.talterel.nexora20.data.model.DsrCompetitorBrandsResponse
import com.talterel.nexora20.data.model.DsrDayCloseRequest
import com.talterel.nexora20.data.model.DsrDraftResolveRequest
import com.talterel.nexora20.data.model.DsrImportResult
import com.talterel.nexora20.data.model.DsrLowStockReasonRequest
import com.talterel.nexora20.data.model.DsrLowStockReasonsResponse
import com.talterel.nexora20.data.model.DsrMainCategoriesResponse
import com.talterel.nexora20.data.model.DsrMainCategoryRequest
import com.talterel.nexora20.data.model.DsrMarketVisit
import com.talterel.nexora20.data.model.DsrMarketVisitListResponse
import com.talterel.nexora20.data.model.DsrMarketVisitRequest
import com.talterel.nexora20.data.model.DsrOpenDaysData
import com.talterel.nexora20.data.model.DsrPartyMatchData
import com.talterel.nexora20.data.model.DsrPlacementCategoriesResponse
import com.talterel.nexora20.data.model.DsrPlacementCategoryRequest
import com.talterel.nexora20.data.model.DsrReportTreeResponse
import com.talterel.nexora20.data.model.DsrVisitIssueRequest
import com.talterel.nexora20.data.model.DsrVisitIssuesResponse
import com.talterel.nexora20.data.model.ExecutiveHomeData
import com.talterel.nexora20.data.model.ExecutiveVisitRequest
import com.talterel.nexora20.data.model.FilledOrderDetailResponse
import com.talterel.nexora20.data.model.FilledOrderUploadResponse
import com.talterel.nexora20.data.model.FilledOrdersListResponse
import com.talterel.nexora20.data.model.ForgotPasswordRequest
import com.talterel.nexora20.data.model.FyOverviewResponse
import com.talterel.nexora20.data.model.GlobalSearchResponse
import com.talterel.nexora20.data.model.GrievanceDistributorsResponse
import com.talterel.nexora20.data.model.GrievanceFollowUpRequest
import com.talterel.nexora20.data.model.GrievanceFollowUpResponse
import com.talterel.nexora20.data.model.GrievanceListResponse
import com.talterel.nexora20.data.model.GrievanceResponse
import com.talterel.nexora20.data.model.HoPSnapshot
import com.talterel.nexora20.data.model.HopBalanceSheet
import com.talterel.nexora20.data.model.HopBankAccount
import com.talterel.nexora20.data.model.HopBankAccountsPayload
import com.talterel.nexora20.data.model.HopBankEntry
import com.talterel.nexora20.data.model.HopBankEntryRequest
import com.talterel.nexora20.data.model.HopCommissionInvoice
import com.talterel.nexora20.data.model.HopComplaint
import com.talterel.nexora20.data.model.HopCreateBankAccountRequest
import com.talterel.nexora20.data.model.HopCreateComplaintRequest
import com.talterel.nexora20.data.model.HopCreateDispatchRequest
import com.talterel.nexora20.data.model.HopCreateDocumentData
import com.talterel.nexora20.data.model.HopCreateDocumentRequest
import com.talterel.nexora20.data.model.HopCreateOrderRequest
import com.talterel.nexora20.data.model.HopCreateProductRequest
import com.talterel.nexora20.data.model.HopCreateSampleRequest
import com.talterel.nexora20.data.model.HopDispatch
import com.talterel.nexora20.data.model.HopFabricBank
import com.talterel.nexora20.data.model.HopFirmProfile
import com.talterel.nexora20.data.model.HopGstHsnReport
import com.talterel.nexora20.data.model.HopGstr1Report
import com.talterel.nexora20.data.model.HopNextDocNumber
import com.talterel.nexora20.data.model.HopPartyDocumentEditData
import com.talterel.nexora20.data.model.HopProduct
import com.talterel.nexora20.data.model.HopProfitLoss
import com.talterel.nexora20.data.model.HopRateCompareData
import com.talterel.nexora20.data.model.HopReportBundle
import com.talterel.nexora20.data.model.HopReportCustomer
import com.talterel.nexora20.data.model.HopSample
import com.talterel.nexora20.data.model.HopStockJournalRequest
import com.talterel.nexora20.data.model.HopTargetRequest
import com.talterel.nexora20.data.model.HopTargetRow
import com.talterel.nexora20.data.model.HopTrialBalance
import com.talterel.nexora20.data.model.HopWipeRequest
import com.talterel.nexora20.data.model.HopWipeResult
import com.talterel.nexora20.data.model.IdsRequest
import com.talterel.nexora20.data.model.LoginData
import com.talterel.nexora20.data.model.LoginRequest
import com.talterel.nexora20.data.model.MailSyncLogList
import com.talterel.nexora20.data.model.MailSyncPendingList
import com.talterel.nexora20.data.model.MailSyncPollResult
import com.talterel.nexora20.data.model.MailSyncStatus
import com.talterel.nexora20.data.model.MastersBulkUploadData
import com.talterel.nexora20.data.model.NoSheetPackRequest
import com.talterel.nexora20.data.model.NoSheetResponse
import com.talterel.nexora20.data.model.OrderFulfillmentUploadsResponse
import com.talterel.nexora20.data.model.OrderLifecycleDetailResponse
import com.talterel.nexora20.data.model.OrderMatchDetailResponse
import com.talterel.nexora20.data.model.OrderMatchListResponse
import com.talterel.nexora20.data.model.PaginatedResults
import com.talterel.nexora20.data.model.Party360Data
import com.talterel.nexora20.data.model.PartyMasterSyncData
import com.talterel.nexora20.data.model.PartyTransaction
import com.talterel.nexora20.data.model.PaymentCollectionEntryRequest
import com.talterel.nexora20.data.model.PaymentCollectionEntryResponse
import com.talterel.nexora20.data.model.PaymentCollectionResponse
import com.talterel.nexora20.data.model.PendingSoResponse
import com.talterel.nexora20.data.model.PersonalTodo
import com.talterel.nexora20.data.model.PersonalTodoListData
import com.talterel.nexora20.data.model.PersonalTodoRequest
import com.talterel.nexora20.data.model.PersonalTodoSummary
import com.talterel.nexora20.data.model.PjpBulkUpsertRequest
import com.talterel.nexora20.data.model.PjpDay
import com.talterel.nexora20.data.model.PjpDayRequest
import com.talterel.nexora20.data.model.PjpImportPreviewData
import com.talterel.nexora20.data.model.PjpMonthData
import com.talterel.nexora20.data.model.PjpMonthsListData
import com.talterel.nexora20.data.model.PjpWeekData
import com.talterel.nexora20.data.model.RecoveryPinStatusData
import com.talterel.nexora20.data.model.RefreshTokenRequest
import com.talterel.nexora20.data.model.RequestPasswordResetRequest
import com.talterel.nexora20.data.model.ResetPasswordWithCodeRequest
import com.talterel.nexora20.data.model.ResolveGrievanceRequest
import com.talterel.nexora20.data.model.RfaNameRequest
import com.talterel.nexora20.data.model.SaleInvoice
import com.talterel.nexora20.data.model.SalesOrder
import com.talterel.nexora20.data.model.SaveCompanyProfileRequest
import com.talterel.nexora20.data.model.SeasonOverviewResponse
import com.talterel.nexora20.data.model.SecretQuestionHintData
import com.talterel.nexora20.data.model.SecretQuestionHintRequest
import com.talterel.nexora20.data.model.SecretQuestionsListData
import com.talterel.nexora20.data.model.SetDistributorCdRateRequest
import com.talterel.nexora20.data.model.SetDistributorTdsRequest
import com.talterel.nexora20.data.model.SetRecoveryPinRequest
import com.talterel.nexora20.data.model.SetSecretQuestionRequest
import com.talterel.nexora20.data.model.SetUiThemeRequest
import com.talterel.nexora20.data.model.SignUpData
import com.talterel.nexora20.data.model.SignUpRequest
import com.talterel.nexora20.data.model.SimpleStatusResponse
import com.talterel.nexora20.data.model.SoDirectAmPreviewResponse
import com.talterel.nexora20.data.model.SoDirectAmSaveRequest
import com.talterel.nexora20.data.model.SoDirectAmSaveResponse
import com.talterel.nexora20.data.model.SoPackAnalyzeResponse
import com.talterel.nexora20.data.model.SoPackFoMatchRequest
import com.talterel.nexora20.data.model.SoPackFoMatchResponse
import com.talterel.nexora20.data.model.StatementOfAccountResponse
import com.talterel.nexora20.data.model.StorageAccountInfo
import com.talterel.nexora20.data.model.StorageConnectData
import com.talterel.nexora20.data.model.StorageFilesList
import com.talterel.nexora20.data.model.StorageSpreadsheetPreview
import com.talterel.nexora20.data.model.StorageSyncResult
import com.talterel.nexora20.data.model.StorageUploadResult
import com.talterel.nexora20.data.model.TaAchievementChannels
import com.talterel.nexora20.data.model.TaBreakupResponse
import com.talterel.nexora20.data.model.TaCreateYearData
import com.talterel.nexora20.data.model.TaCreateYearRequest
import com.talterel.nexora20.data.model.TaDistributorTargetSaveData
import com.talterel.nexora20.data.model.TaDistributorTargetSaveRequest
import com.talterel.nexora20.data.model.TaDistributorTargetsResponse
import com.talterel.nexora20.data.model.TaManualCategoryCatalogData
import com.talterel.nexora20.data.model.TaMonthlyResponse
import com.talterel.nexora20.data.model.TaMonthlySaveData
import com.talterel.nexora20.data.model.TaMonthlySaveRequest
import com.talterel.nexora20.data.model.TaOthersLinesResponse
import com.talterel.nexora20.data.model.TaOthersLinesSaveRequest
import com.talterel.nexora20.data.model.TaSalesExcelUploadData
import com.talterel.nexora20.data.model.TaUpdateYearTargetData
import com.talterel.nexora20.data.model.TaUpdateYearTargetRequest
import com.talterel.nexora20.data.model.TaYearsResponse
import com.talterel.nexora20.data.model.TeamDutyLocationRequest
import com.talterel.nexora20.data.model.TeamDutyStatus
import com.talterel.nexora20.data.model.TeamLiveData
import com.talterel.nexora20.data.model.UiThemeData
import com.talterel.nexora20.data.model.UpdateDistributorPaymentDepositRequest
import com.talterel.nexora20.data.model.UpdateUserProfileRequest
import com.talterel.nexora20.data.model.UpdateUserRoleRequest
import com.talterel.nexora20.data.model.UserProfileData
import com.talterel.nexora20.data.model.VisitingCardScanData
import com.talterel.nexora20.data.model.VyaparImportApplyData
import com.talterel.nexora20.data.model.VyaparImportPreviewData
import com.talterel.nexora20.data.model.WorkspaceUserData
import com.talterel.nexora20.data.model.WorkspaceUsersPageData
import com.talterel.nexora20.ui.viewmodels.core.plainHttpError

import java.io.ByteArrayInputStream
import java.util.zip.ZipInputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody

import retrofit2.Response

/**
 * Thin wrapper over ApiService. Every call that takes a raw token sends it as "Bearer <token>".
 * The SO-pack and commercial-invoice uploads bypass Retrofit and use OkHttp directly, returning
 * Gson JsonObject results.
 */
class AuthRepository(private val apiService: ApiService) {
    
    /**
     * The device label may be null and is sent as given.
     */
    suspend fun login(username: String, password: String): Response<ApiResponse<LoginData>> =
        apiService.login(LoginRequest(username, password, deviceName = currentDeviceLabel()))

    private fun currentDeviceLabel(): String? =
        com.talterel.nexora20.util.DeviceName.label()

    suspend fun signUp(request: SignUpRequest): Response<ApiResponse<SignUpData>> =
        apiService.signUp(request)

    suspend fun getMyProfile(token: String): Response<ApiResponse<UserProfileData>> =
        apiService.getMyProfile("Bearer $token")

    /**
     * Blank search text or role is sent as null, so whitespace alone never acts as a filter.
     */
    suspend fun listWorkspaceUsers(
        token: String,
        query: String? = null,
        role: String? = null,
        page: Int = 1,
        pageSize: Int = 25,
    ): Response<ApiResponse<WorkspaceUsersPageData>> =
        apiService.listWorkspaceUsers(
            "Bearer $token",
            query = query?.takeIf { it.isNotBlank() },
            role = role?.takeIf { it.isNotBlank() },
            page = page,
            pageSize = pageSize,
        )

    suspend fun updateWorkspaceUserRole(
        token: String,
        userId: Long,
        role: String,
    ): Response<ApiResponse<WorkspaceUserData>> =
        apiService.updateWorkspaceUserRole(
            "Bearer $token",
            userId,
            UpdateUserRoleRequest(role),
        )

    suspend fun setRecoveryPin(token: String, pin: String): Response<ApiResponse<Any>> =
        apiService.setRecoveryPin("Bearer $token", SetRecoveryPinRequest(pin))

    suspend fun getRecoveryPinStatus(token: String): Response<ApiResponse<RecoveryPinStatusData>> =
        apiService.getRecoveryPinStatus("Bearer $token")

    suspend fun forgotPassword(
        username: String,
        newPassword: String,
        secretAnswer: String? = null,
        pin: String? = null,
    ): Response<ApiResponse<Any>> =
        apiService.forgotPassword(
            ForgotPasswordRequest(
                username = username,
                secretAnswer = secretAnswer,
                pin = pin,
                newPassword = newPassword,
            )
        )

    suspend fun listSecretQuestions(): Response<ApiResponse<SecretQuestionsListData>> =
        apiService.listSecretQuestions()

    suspend fun secretQuestionHint(username: String): Response<ApiResponse<SecretQuestionHintData>> =
        apiService.secretQuestionHint(SecretQuestionHintRequest(username))

    suspend fun setMySecretQuestion(
        token: String,
        question: String,
        answer: String,
    ): Response<ApiResponse<UserProfileData>> =
        apiService.setMySecretQuestion("Bearer $token", SetSecretQuestionRequest(question, answer))

    suspend fun requestPasswordReset(username: String): Response<ApiResponse<Any>> =
        apiService.requestPasswordReset(RequestPasswordResetRequest(username = username))

    suspend fun resetPasswordWithCode(
        username: String,
        code: String,
        newPassword: String,
    ): Response<ApiResponse<Any>> =
        apiService.resetPasswordWithCode(
            ResetPasswordWithCodeRequest(
                username = username,
                code = code,
                newPassword = newPassword,
            )
        )

    suspend fun deleteMyAccount(token: String, password: String): Response<ApiResponse<Any>> =
        apiService.deleteMyAccount("Bearer $token", DeleteAccountRequest(password))

    suspend fun getMyUiTheme(token: String): Response<ApiResponse<UiThemeData>> =
        apiService.getMyUiTheme("Bearer $token")

    suspend fun setMyUiTheme(token: String, theme: String): Response<ApiResponse<UiThemeData>> =
        apiService.setMyUiTheme("Bearer $token", SetUiThemeRequest(theme))

    suspend fun updateMyProfile(
        token: String,
        body: UpdateUserProfileRequest,
    ): Response<ApiResponse<UserProfileData>> =
        apiService.updateMyProfile("Bearer $token", body)

    suspend fun getCompanyProfile(token: String): Response<ApiResponse<CompanyProfileData>> =
        apiService.getCompanyProfile("Bearer $token")

    suspend fun saveCompanyProfile(
        token: String,
        body: SaveCompanyProfileRequest,
    ): Response<ApiResponse<CompanyProfileData>> =
        apiService.saveCompanyProfile("Bearer $token", body)

    suspend fun refresh(refreshToken: String): Response<ApiResponse<LoginData>> =
        apiService.refreshToken(RefreshTokenRequest(refreshToken))

    suspend fun getHoPSnapshot(token: String): Response<ApiResponse<HoPSnapshot>> = 
        apiService.getHoPSnapshot("Bearer $token")
    
    suspend fun getCustomers(token: String): Response<ApiResponse<List<Customer>>> = 
        apiService.getCustomers("Bearer $token")

    suspend fun getCustomerDetail(id: String, token: String): Response<ApiResponse<Customer>> =
        apiService.getCustomerDetail(id, "Bearer $token")

    suspend fun createHopCustomer(token: String, body: com.talterel.nexora20.data.model.HopPartySaveRequest): Response<ApiResponse<Customer>> =
        apiService.createHopCustomer("Bearer $token", body)

    suspend fun updateHopCustomer(token: String, id: Long, body: com.talterel.nexora20.data.model.HopPartySaveRequest): Response<ApiResponse<Customer>> =
        apiService.updateHopCustomer(id, "Bearer $token", body)

    /**
     * force is sent as the integer 1 or 0.
     */
    suspend fun deleteHopCustomer(token: String, id: Long, force: Boolean = false): Response<ApiResponse<Any>> =
        apiService.deleteHopCustomer(id, "Bearer $token", if (force) 1 else 0)

    suspend fun createHopVendor(token: String, body: com.talterel.nexora20.data.model.HopPartySaveRequest): Response<ApiResponse<Customer>> =
        apiService.createHopVendor("Bearer $token", body)

    suspend fun updateHopVendor(token: String, id: Long, body: com.talterel.nexora20.data.model.HopPartySaveRequest): Response<ApiResponse<Customer>> =
        apiService.updateHopVendor(id, "Bearer $token", body)

    suspend fun deleteHopVendor(token: String, id: Long, force: Boolean = false): Response<ApiResponse<Any>> =
        apiService.deleteHopVendor(id, "Bearer $token", if (force) 1 else 0)

    suspend fun hopGstinLookup(token: String, gstin: String) =
        apiService.hopGstinLookup("Bearer $token", gstin)

    suspend fun mastersGstinLookup(token: String, gstin: String) =
        apiService.mastersGstinLookup("Bearer $token", gstin)

    suspend fun hopCheckPartyDuplicates(
        token: String,
        body: com.talterel.nexora20.data.model.HopPartyDupCheckRequest,
    ) = apiService.hopCheckPartyDuplicates("Bearer $token", body)

    /**
     * partyType is passed before partyId, unlike this signature. The positional order must match
     * ApiService.getPartyTransactions.
     */
    suspend fun getPartyTransactions(
        token: String,
        partyId: String? = null,
        partyType: String? = null,
        txnTypes: String? = null,
        labelQ: String? = null,
        seen: String? = null,
    ): Response<ApiResponse<List<PartyTransaction>>> =
        apiService.getPartyTransactions("Bearer $token", partyType, partyId, txnTypes, labelQ, seen)

    /** All-party transaction ledger for [kind], limited to "mine"/"team" visibility when that is set. */
    suspend fun getHopLedger(
        token: String,
        kind: com.talterel.nexora20.data.model.HopLedgerKind,
    ): Response<ApiResponse<List<PartyTransaction>>> =
        getPartyTransactions(
            token,
            txnTypes = kind.txnTypes,
            labelQ = kind.labelQ,
            seen = com.talterel.nexora20.ui.hop.HopPerms.docSeen.value?.takeIf {
                it == "mine" || it == "team"
            },
        )

    suspend fun createHopPartyDocument(token: String, body: HopCreateDocumentRequest): Response<ApiResponse<HopCreateDocumentData>> =
        apiService.createHopPartyDocument("Bearer $token", body)

    suspend fun getHopPartyDocument(token: String, partyTxnId: Long): Response<ApiResponse<HopPartyDocumentEditData>> =
        apiService.getHopPartyDocument(partyTxnId, "Bearer $token")

    suspend fun updateHopPartyDocument(token: String, partyTxnId: Long, body: HopCreateDocumentRequest): Response<ApiResponse<HopCreateDocumentData>> =
        apiService.updateHopPartyDocument(partyTxnId, "Bearer $token", body)

    /**
     * The revision is sent as text. A null revision is passed as null.
     */
    suspend fun deleteHopPartyDocument(
        token: String,
        partyTxnId: Long,
        revision: Long? = null,
    ): Response<ApiResponse<Map<String, @JvmSuppressWildcards Any?>>> =
        apiService.deleteHopPartyDocument(
            partyTxnId,
            "Bearer $token",
            revision?.toString(),
        )

    /**
     * Chooses which PDF to download. A positive partyTxnId wins. sourceTxnId is used for any
     * nonzero value, negatives included.
     */
    suspend fun downloadHopDocPdf(
        token: String,
        partyTxnId: Long?,
        sourceTxnId: Long?,
    ): Response<okhttp3.ResponseBody> {
        partyTxnId?.takeIf { it > 0 }?.let {
            return apiService.downloadHopPartyTxnPdf(it, "Bearer $token")
        }
        sourceTxnId?.takeIf { it != 0L }?.let {
            return apiService.downloadHopDocumentPdf("Bearer $token", sourceTxnId = it)
        }
        // With no usable id this throws before any request is made, so callers must catch it or
        // check the ids first.
        throw IllegalArgumentException("No document id for PDF download")
    }

    suspend fun getHopNextDocNumber(token: String, txnType: Int, txnDate: String): Response<ApiResponse<HopNextDocNumber>> =
        apiService.getHopNextDocNumber("Bearer $token", txnType, txnDate)

    suspend fun getHopFirmProfile(token: String): Response<ApiResponse<HopFirmProfile>> =
        apiService.getHopFirmProfile("Bearer $token")

    suspend fun patchHopFirmProfile(token: String, body: HopFirmProfile): Response<ApiResponse<HopFirmProfile>> =
        apiService.patchHopFirmProfile("Bearer $token", body)

    suspend fun getHopProducts(token: String, q: String? = null): Response<ApiResponse<List<HopProduct>>> =
        apiService.getHopProducts("Bearer $token", q)

    suspend fun hopOpenBills(token: String, paymentType: Int, partyType: String, partyId: Long?) =
        apiService.hopOpenBills("Bearer $token", paymentType, partyType, partyId)

    suspend fun hopExpenseCategories(token: String, kind: String? = null) =
        apiService.hopExpenseCategories("Bearer $token", kind)

    suspend fun hopCheques(token: String, status: String? = null) =
        apiService.hopCheques("Bearer $token", status)

    suspend fun hopCloseCheque(token: String, id: Long, body: Map<String, Any?>) =
        apiService.hopCloseCheque("Bearer $token", id, body)

    suspend fun hopReopenCheque(token: String, id: Long) =
        apiService.hopReopenCheque("Bearer $token", id)

    suspend fun hopConvertDraft(token: String, id: Long, toType: Int) =
        apiService.hopConvertDraft("Bearer $token", id, toType)

    suspend fun hopTxnLinks(token: String, id: Long) =
        apiService.hopTxnLinks("Bearer $token", id)

    suspend fun hopAiReadBill(token: String, file: MultipartBody.Part) =
        apiService.hopAiReadBill("Bearer $token", file)

    suspend fun hopBooksList(token: String) = apiService.hopBooksList("Bearer $token")

    suspend fun hopBooksReport(token: String, key: String, from: String? = null, to: String? = null, asOf: String? = null) =
        apiService.hopBooksReport("Bearer $token", key, from, to, asOf)

    suspend fun hopBooksInsights(token: String, key: String, from: String? = null, to: String? = null) =
        apiService.hopBooksInsights("Bearer $token", key, from, to)

    suspend fun hopItemCategories(token: String) =
        apiService.hopItemCategories("Bearer $token")

    suspend fun hopCreateItemCategory(token: String, name: String) =
        apiService.hopCreateItemCategory("Bearer $token", mapOf("name" to name))

    suspend fun hopUnits(token: String) =
        apiService.hopUnits("Bearer $token")

    suspend fun hopCreateUnit(token: String, name: String) =
        apiService.hopCreateUnit("Bearer $token", mapOf("name" to name))

    suspend fun hopSuggestRate(
        token: String,
        partyType: String,
        partyId: Long,
        productId: Long? = null,
        itemName: String? = null,
        qty: Double? = null,
    ) = apiService.hopSuggestRate("Bearer $token", partyType, partyId, productId, itemName, qty)

    suspend fun hopEntryWarnings(token: String, body: Map<String, Any?>) =
        apiService.hopEntryWarnings("Bearer $token", body)

    suspend fun hopOverdueBills(token: String, asOf: String? = null) =
        apiService.hopOverdueBills("Bearer $token", asOf)

    suspend fun hopPaymentReminder(token: String, txnId: Long) =
        apiService.hopPaymentReminder("Bearer $token", mapOf("txn_id" to txnId))

    suspend fun hopStockReorder(token: String, days: Int = 30, lowAt: Double = 0.0) =
        apiService.hopStockReorder("Bearer $token", days, lowAt)

    suspend fun hopPrintTheme(token: String) = apiService.hopPrintTheme("Bearer $token")

    suspend fun hopSetPrintTheme(token: String, themeId: String) =
        apiService.hopSetPrintTheme("Bearer $token", mapOf("theme_id" to themeId))

    suspend fun hopRecycleBin(token: String, kind: String = "all") =
        apiService.hopRecycleBin("Bearer $token", kind)

    suspend fun hopRestoreRecycle(token: String, kind: String, id: Long) =
        apiService.hopRestoreRecycle("Bearer $token", kind, id)

    suspend fun hopLoanAccounts(token: String) = apiService.hopLoanAccounts("Bearer $token")

    suspend fun hopCreateLoanAccount(token: String, body: Map<String, Any?>) =
        apiService.hopCreateLoanAccount("Bearer $token", body)

    suspend fun hopFixedAssets(token: String) = apiService.hopFixedAssets("Bearer $token")

    suspend fun hopCreateFixedAsset(token: String, body: Map<String, Any?>) =
        apiService.hopCreateFixedAsset("Bearer $token", body)

    /**
     * Sends an empty map as the request body, with no parameters.
     */
    suspend fun hopRunDepreciation(token: String) =
        apiService.hopRunDepreciation("Bearer $token", emptyMap())

    suspend fun hopFinancialYears(token: String) =
        apiService.hopFinancialYears("Bearer $token")

    suspend fun hopCloseFinancialYear(token: String, id: Long) =
        apiService.hopCloseFinancialYear("Bearer $token", id)

    suspend fun hopExportTallyXml(token: String, from: String, to: String) =
        apiService.hopExportTallyXml("Bearer $token", from, to)

    suspend fun hopExportTallyCsv(token: String, from: String, to: String) =
        apiService.hopExportTallyCsv("Bearer $token", from, to)

    suspend fun getHopBankAccounts(token: String): Response<ApiResponse<HopBankAccountsPayload>> =
        apiService.getHopBankAccounts("Bearer $token")

    suspend fun createHopBankAccount(token: String, body: HopCreateBankAccountRequest): Response<ApiResponse<HopBankAccount>> =
        apiService.createHopBankAccount("Bearer $token", body)

    suspend fun getHopBankEntries(token: String, accountId: Long? = null): Response<ApiResponse<List<HopBankEntry>>> =
        apiService.getHopBankEntries("Bearer $token", accountId)

    suspend fun createHopBankEntry(token: String, body: HopBankEntryRequest): Response<ApiResponse<HopBankEntry>> =
        apiService.createHopBankEntry("Bearer $token", body)

    /**
     * The low-stock filter is sent as "1" when set and null otherwise, never "0".
     */
    suspend fun getHopStock(token: String, low: Boolean = false): Response<ApiResponse<List<HopProduct>>> =
        apiService.getHopStock("Bearer $token", if (low) "1" else null)

    suspend fun createHopStockJournal(token: String, body: HopStockJournalRequest): Response<ApiResponse<Map<String,Any?>>> =
        apiService.createHopStockJournal("Bearer $token", body)

    suspend fun createHopProduct(token: String, body: HopCreateProductRequest): Response<ApiResponse<HopProduct>> =
        apiService.createHopProduct("Bearer $token", body)

    suspend fun updateHopProduct(token: String, productId: Long, body: HopCreateProductRequest): Response<ApiResponse<HopProduct>> =
        apiService.updateHopProduct("Bearer $token", productId, body)

    suspend fun createHopSample(token: String, body: HopCreateSampleRequest): Response<ApiResponse<HopSample>> =
        apiService.createHopSample("Bearer $token", body)

    suspend fun createHopDispatch(token: String, body: HopCreateDispatchRequest): Response<ApiResponse<HopDispatch>> =
        apiService.createHopDispatch("Bearer $token", body)

    suspend fun createHopComplaint(token: String, body: HopCreateComplaintRequest): Response<ApiResponse<HopComplaint>> =
        apiService.createHopComplaint("Bearer $token", body)

    suspend fun createHopOrder(token: String, body: HopCreateOrderRequest): Response<ApiResponse<SalesOrder>> =
        apiService.createHopOrder("Bearer $token", body)

    suspend fun getHopGstHsn(token: String, from: String? = null, to: String? = null): Response<ApiResponse<HopGstHsnReport>> =
        apiService.getHopGstHsn("Bearer $token", from, to)

    suspend fun getHopGstr1(token: String, from: String? = null, to: String? = null): Response<ApiResponse<HopGstr1Report>> =
        apiService.getHopGstr1("Bearer $token", from, to)

    suspend fun getHopTrialBalance(token: String): Response<ApiResponse<HopTrialBalance>> =
        apiService.getHopTrialBalance("Bearer $token")

    suspend fun getHopProfitLoss(token: String, from: String? = null, to: String? = null): Response<ApiResponse<HopProfitLoss>> =
        apiService.getHopProfitLoss("Bearer $token", from, to)

    suspend fun getHopBalanceSheet(token: String): Response<ApiResponse<HopBalanceSheet>> =
        apiService.getHopBalanceSheet("Bearer $token")

    suspend fun getHopSamples(token: String, q: String? = null): Response<ApiResponse<List<HopSample>>> =
        apiService.getHopSamples("Bearer $token", q)

    suspend fun getHopDispatches(token: String): Response<ApiResponse<List<HopDispatch>>> =
        apiService.getHopDispatches("Bearer $token")

    suspend fun getHopComplaints(token: String): Response<ApiResponse<List<HopComplaint>>> =
        apiService.getHopComplaints("Bearer $token")

    suspend fun getHopCommissionInvoices(token: String, q: String? = null): Response<ApiResponse<List<HopCommissionInvoice>>> =
        apiService.getHopCommissionInvoices("Bearer $token", q)

    suspend fun getHopReport(token: String, reportKey: String, day: String? = null): Response<ApiResponse<HopReportBundle>> =
        apiService.getHopReport("Bearer $token", reportKey, day)

    suspend fun getHopCustomerDashboard(token: String): Response<ApiResponse<List<HopReportCustomer>>> =
        apiService.getHopCustomerDashboard("Bearer $token")

    suspend fun getHopRateCompare(token: String): Response<ApiResponse<HopRateCompareData>> =
        apiService.getHopRateCompare("Bearer $token")

    suspend fun getHopFabricBank(token: String): Response<ApiResponse<HopFabricBank>> =
        apiService.getHopFabricBank("Bearer $token")

    suspend fun saveHopTarget(token: String, period: String, amount: Double): Response<ApiResponse<HopTargetRow>> =
        apiService.saveHopTarget("Bearer $token", HopTargetRequest(period, amount))

    suspend fun wipeHopData(token: String, password: String, deleteNotes: Boolean = false): Response<ApiResponse<HopWipeResult>> =
        apiService.wipeHopData("Bearer $token", HopWipeRequest(password, deleteNotes = deleteNotes))

    /**
     * Picks the preview lookup. A positive party id uses the path endpoint. A positive source id
     * uses the query form with the party id forced to null. Otherwise both raw values, possibly
     * null, zero or negative, are passed as query values.
     */
    suspend fun getDocPreview(
        token: String,
        partyTxnId: Long? = null,
        sourceTxnId: Long? = null,
    ): Response<ApiResponse<com.talterel.nexora20.data.model.DocPreview>> =
        when {
            partyTxnId != null && partyTxnId > 0 ->
                apiService.getDocPreview(partyTxnId, "Bearer $token")
            sourceTxnId != null && sourceTxnId > 0 ->
                apiService.getDocPreviewByQuery("Bearer $token", null, sourceTxnId)
            else ->
                apiService.getDocPreviewByQuery("Bearer $token", partyTxnId, sourceTxnId)
        }

    suspend fun getInvoices(token: String): Response<ApiResponse<List<SaleInvoice>>> = 
        apiService.getInvoices("Bearer $token")

    suspend fun getSaleInvoiceLedger(token: String): Response<ApiResponse<List<PartyTransaction>>> =
        apiService.getPartyTransactions("Bearer $token", partyType = null, partyId = null, txnTypes = "1")

    suspend fun getOrders(token: String): Response<ApiResponse<List<SalesOrder>>> = 
        apiService.getOrders("Bearer $token")

    suspend fun getVendors(token: String): Response<ApiResponse<List<Customer>>> = 
        apiService.getVendors("Bearer $token")

    /**
     * Always labels the upload image/jpeg whatever the file name. The form field name is
     * "card_image".
     */
    suspend fun scanVisitingCard(
        token: String,
        imageBytes: ByteArray,
        filename: String,
    ): Response<ApiResponse<VisitingCardScanData>> {
        val body = imageBytes.toRequestBody("image/jpeg".toMediaTypeOrNull())
        val part = MultipartBody.Part.createFormData("card_image", filename, body)
        return apiService.scanVisitingCard("Bearer $token", part)
    }

    /**
     * Uses RetrofitClient's import service rather than the injected apiService, so behaviour set
     * on apiService does not apply here.
     */
    suspend fun previewVyaparImport(
        token: String,
        fileBytes: ByteArray,
        filename: String,
    ): Response<ApiResponse<VyaparImportPreviewData>> {
        val body = fileBytes.toRequestBody("application/octet-stream".toMediaTypeOrNull())
        val part = MultipartBody.Part.createFormData("backup_file", filename, body)
        return RetrofitClient.getHopImportApiService()
            .previewVyaparImport("Bearer $token", part)
    }

    suspend fun applyVyaparImport(
        token: String,
        fileBytes: ByteArray,
        filename: String,
    ): Response<ApiResponse<VyaparImportApplyData>> {
        val body = fileBytes.toRequestBody("application/octet-stream".toMediaTypeOrNull())
        val part = MultipartBody.Part.createFormData("backup_file", filename, body)
        return RetrofitClient.getHopImportApiService()
            .applyVyaparImport("Bearer $token", part)
    }

    suspend fun getArticleMasterList(token: String, category: String? = null): Response<ArticleMasterListResponse> =
        apiService.getArticleMasterList("Bearer $token", category)

    suspend fun getArticleMaster(token: String, articleId: Long): Response<ArticleMasterDetailResponse> =
        apiService.getArticleMaster(articleId, "Bearer $token")

    suspend fun getArticlePriceHistory(token: String, articleId: Long): Response<ArticlePriceHistoryResponse> =
        apiService.getArticlePriceHistory(articleId, "Bearer $token")

    suspend fun getArticlePriceSeasons(token: String, articleId: Long): Response<ArticleSeasonPricesResponse> =
        apiService.getArticlePriceSeasons(articleId, "Bearer $token")

    suspend fun uploadArticleMaster(
        token: String,
        file: MultipartBody.Part,
        fields: Map<String, RequestBody>,
    ): Response<ArticleMasterUploadResponse> =
        apiService.uploadArticleMaster("Bearer $token", file, fields)

    suspend fun createArticleMasterManual(
        token: String,
        body: ArticleMasterManualCreateRequest,
    ): Response<ArticleMasterManualCreateResponse> =
        apiService.createArticleMasterManual("Bearer $token", body)

    /**
     * Page-based paging, with 500 rows per page by default.
     */
    suspend fun getDistributors(
        token: String,
        limit: Int = 500,
        page: Int = 1,
    ): Response<ApiResponse<PaginatedResults<DistributorParty>>> =
        apiService.getDistributors("Bearer $token", limit, page)

    /**
     * Offset-based paging, unlike getDistributors. since is passed through unchanged, and null
     * when not given.
     */
    suspend fun getMasterDistributors(
        token: String,
        limit: Int = 500,
        offset: Int = 0,
        since: String? = null,
    ): Response<ApiResponse<List<DistributorParty>>> =
        apiService.getMasterDistributors("Bearer $token", limit, offset, since)

    suspend fun getRetailers(
        token: String,
        limit: Int = 500,
        page: Int = 1,
    ): Response<ApiResponse<PaginatedResults<DistributorParty>>> =
        apiService.getRetailers("Bearer $token", limit, page)

    suspend fun getMasterRetailers(
        token: String,
        limit: Int = 500,
        offset: Int = 0,
        since: String? = null,
    ): Response<ApiResponse<List<DistributorParty>>> =
        apiService.getMasterRetailers("Bearer $token", limit, offset, since)

    suspend fun getPartyMasterSync(token: String): Response<ApiResponse<PartyMasterSyncData>> =
        apiService.getPartyMasterSync("Bearer $token")

    suspend fun getMasterDistributor(token: String, id: Long): Response<ApiResponse<DistributorParty>> =
        apiService.getMasterDistributor("Bearer $token", id)

    suspend fun createMasterDistributor(
        token: String,
        body: CreateDistributorRequest,
    ): Response<ApiResponse<DistributorParty>> =
        apiService.createMasterDistributor("Bearer $token", body)

    suspend fun createMasterRetailer(
        token: String,
        body: CreateRetailerRequest,
    ): Response<ApiResponse<DistributorParty>> =
        apiService.createMasterRetailer("Bearer $token", body)

    suspend fun updateMasterDistributor(
        token: String,
        id: Long,
        body: CreateDistributorRequest,
    ): Response<ApiResponse<DistributorParty>> =
        apiService.updateMasterDistributor("Bearer $token", id, body)

    suspend fun updateMasterRetailer(
        token: String,
        id: Long,
        body: CreateRetailerRequest,
    ): Response<ApiResponse<DistributorParty>> =
        apiService.updateMasterRetailer("Bearer $token", id, body)

    suspend fun deleteMasterDistributor(token: String, id: Long): Response<ApiResponse<Any>> =
        apiService.deleteMasterDistributor("Bearer $token", id)

    suspend fun deleteMasterRetailer(token: String, id: Long): Response<ApiResponse<Any>> =
        apiService.deleteMasterRetailer("Bearer $token", id)

    suspend fun bulkUploadDistributors(
        token: String,
        file: MultipartBody.Part,
    ): Response<ApiResponse<MastersBulkUploadData>> =
        apiService.bulkUploadDistributors("Bearer $token", file)

    suspend fun bulkUploadRetailers(
        token: String,
        file: MultipartBody.Part,
    ): Response<ApiResponse<MastersBulkUploadData>> =
        apiService.bulkUploadRetailers("Bearer $token", file)

    suspend fun exportMasterDistributors(
        token: String,
        format: String = "xlsx",
    ): Response<ResponseBody> =
        apiService.exportMasterDistributors("Bearer $token", format)

    suspend fun exportMasterRetailers(
        token: String,
        format: String = "xlsx",
        distributorId: Long? = null,
    ): Response<ResponseBody> =
        apiService.exportMasterRetailers("Bearer $token", format, distributorId)

    suspend fun getFyOverview(token: String): Response<FyOverviewResponse> =
        apiService.getFyOverview("Bearer $token")

    suspend fun getTaAchievementChannels(token: String, yearId: Long): Response<ApiResponse<TaAchievementChannels>> =
        apiService.getTaAchievementChannels("Bearer $token", yearId)

    suspend fun putTaAchievementChannels(
        token: String,
        yearId: Long,
        body: TaAchievementChannels,
    ): Response<ApiResponse<TaAchievementChannels>> =
        apiService.putTaAchievementChannels("Bearer $token", yearId, body)

    suspend fun getTaYears(token: String): Response<TaYearsResponse> =
        apiService.getTaYears("Bearer $token")

    suspend fun createTaYear(token: String, body: TaCreateYearRequest): Response<ApiResponse<TaCreateYearData>> =
        apiService.createTaYear("Bearer $token", body)

    suspend fun updateTaYearTarget(
        token: String,
        yearId: Long,
        body: TaUpdateYearTargetRequest,
    ): Response<ApiResponse<TaUpdateYearTargetData>> =
        apiService.updateTaYearTarget("Bearer $token", yearId, body)

    suspend fun getTaDistributorTargets(token: String, yearId: Long): Response<TaDistributorTargetsResponse> =
        apiService.getTaDistributorTargets("Bearer $token", yearId)

    suspend fun saveTaDistributorTarget(
        token: String,
        yearId: Long,
        body: TaDistributorTargetSaveRequest,
    ): Response<ApiResponse<TaDistributorTargetSaveData>> =
        apiService.saveTaDistributorTarget("Bearer $token", yearId, body)

    suspend fun deleteTaDistributorTarget(
        token: String,
        yearId: Long,
        distributorName: String,
    ): Response<ApiResponse<TaDistributorTargetSaveData>> =
        apiService.deleteTaDistributorTarget("Bearer $token", yearId, distributorName)

    suspend fun deleteTaYear(token: String, yearId: Long): Response<ApiResponse<Map<String, @JvmSuppressWildcards Any?>>> =
        apiService.deleteTaYear("Bearer $token", yearId)

    suspend fun getTaBreakup(token: String, yearId: Long): Response<TaBreakupResponse> =
        apiService.getTaBreakup("Bearer $token", yearId)

    suspend fun saveTaManualFyAchievement(
        token: String,
        yearId: Long,
        body: com.talterel.nexora20.data.model.TaManualFyAchievementRequest,
    ): Response<com.talterel.nexora20.data.model.ApiResponse<Map<String, @JvmSuppressWildcards Any?>>> =
        apiService.saveTaManualFyAchievement("Bearer $token", yearId, body)

    suspend fun getTaOthersLines(token: String, yearId: Long): Response<TaOthersLinesResponse> =
        apiService.getTaOthersLines("Bearer $token", yearId)

    suspend fun saveTaOthersLines(
        token: String,
        yearId: Long,
        body: TaOthersLinesSaveRequest,
    ): Response<TaOthersLinesResponse> =
        apiService.saveTaOthersLines("Bearer $token", yearId, body)

    suspend fun saveTaManualDistAchievement(
        token: String,
        yearId: Long,
        body: com.talterel.nexora20.data.model.TaManualDistAchievementRequest,
    ): Response<com.talterel.nexora20.data.model.ApiResponse<Map<String, @JvmSuppressWildcards Any?>>> =
        apiService.saveTaManualDistAchievement("Bearer $token", yearId, body)

    suspend fun getTaManualCategories(
        token: String,
    ): Response<com.talterel.nexora20.data.model.ApiResponse<TaManualCategoryCatalogData>> =
        apiService.getTaManualCategories("Bearer $token")

    suspend fun addTaManualCategory(
        token: String,
        body: com.talterel.nexora20.data.model.TaAddManualCategoryRequest,
    ): Response<com.talterel.nexora20.data.model.ApiResponse<TaManualCategoryCatalogData>> =
        apiService.addTaManualCategory("Bearer $token", body)

    suspend fun deleteTaManualCategory(
        token: String,
        name: String,
    ): Response<com.talterel.nexora20.data.model.ApiResponse<TaManualCategoryCatalogData>> =
        apiService.deleteTaManualCategory("Bearer $token", name)

    suspend fun uploadTaSalesExcel(
        token: String,
        yearId: Long,
        file: MultipartBody.Part,
    ): Response<ApiResponse<TaSalesExcelUploadData>> =
        apiService.uploadTaSalesExcel("Bearer $token", yearId, file)

    suspend fun clearTaAchievement(token: String, yearId: Long): Response<ApiResponse<Map<String, @JvmSuppressWildcards Any?>>> =
        apiService.clearTaAchievement("Bearer $token", yearId)

    suspend fun getTaMonthly(token: String, yearMonth: String): Response<TaMonthlyResponse> =
        apiService.getTaMonthly("Bearer $token", yearMonth)

    suspend fun saveTaMonthly(token: String, body: TaMonthlySaveRequest): Response<ApiResponse<TaMonthlySaveData>> =
        apiService.saveTaMonthly("Bearer $token", body)

    suspend fun getFilledOrdersSeasonOverview(token: String): Response<SeasonOverviewResponse> =
        apiService.getFilledOrdersSeasonOverview("Bearer $token")

    suspend fun getExecutiveHome(token: String): Response<ApiResponse<ExecutiveHomeData>> =
        apiService.getExecutiveHome("Bearer $token")

    suspend fun getParty360(token: String, partyType: String, partyId: Long): Response<ApiResponse<Party360Data>> =
        apiService.getParty360(partyType, partyId, "Bearer $token")

    suspend fun getDistributorZone(token: String, yearId: Long? = null): Response<DistributorZoneResponse> =
        apiService.getDistributorZone("Bearer $token", yearId)

    suspend fun getPaymentCollection(
        token: String,
        distributorId: Long? = null,
    ): Response<PaymentCollectionResponse> =
        apiService.getPaymentCollection("Bearer $token", distributorId)

    suspend fun createPaymentCollectionEntry(
        token: String,
        body: PaymentCollectionEntryRequest,
    ): Response<PaymentCollectionEntryResponse> =
        apiService.createPaymentCollectionEntry("Bearer $token", body)

    suspend fun deletePaymentCollectionEntry(token: String, entryId: Long): Response<PaymentCollectionEntryResponse> =
        apiService.deletePaymentCollectionEntry("Bearer $token", entryId)

    suspend fun getDistributorPaymentStatus(token: String): Response<DistributorPaymentStatusResponse> =
        apiService.getDistributorPaymentStatus("Bearer $token")

    suspend fun addDistributorPaymentDeposit(
        token: String,
        body: DistributorPaymentDepositRequest,
    ): Response<DistributorPaymentDepositResponse> =
        apiService.addDistributorPaymentDeposit("Bearer $token", body)

    suspend fun updateDistributorPaymentDeposit(
        token: String,
        depositId: Long,
        body: UpdateDistributorPaymentDepositRequest,
    ): Response<DistributorPaymentDepositResponse> =
        apiService.updateDistributorPaymentDeposit("Bearer $token", depositId, body)

    suspend fun deleteDistributorPaymentDeposit(
        token: String,
        depositId: Long,
    ): Response<DistributorPaymentDepositResponse> =
        apiService.deleteDistributorPaymentDeposit("Bearer $token", depositId)

    suspend fun setDistributorCdRate(
        token: String,
        body: SetDistributorCdRateRequest,
    ): Response<DistributorPaymentDepositResponse> =
        apiService.setDistributorCdRate("Bearer $token", body)

    suspend fun setDistributorTdsApplicable(
        token: String,
        body: SetDistributorTdsRequest,
    ): Response<DistributorPaymentDepositResponse> =
        apiService.setDistributorTdsApplicable("Bearer $token", body)

    suspend fun getGrievanceDistributors(token: String): Response<GrievanceDistributorsResponse> =
        apiService.getGrievanceDistributors("Bearer $token")

    suspend fun getGrievances(token: String): Response<GrievanceListResponse> =
        apiService.getGrievances("Bearer $token")

    suspend fun createGrievance(
        token: String,
        body: CreateGrievanceRequest,
    ): Response<GrievanceResponse> =
        apiService.createGrievance("Bearer $token", body)

    suspend fun resolveGrievance(
        token: String,
        grievanceId: Long,
        body: ResolveGrievanceRequest,
    ): Response<GrievanceResponse> =
        apiService.resolveGrievance("Bearer $token", grievanceId, body)

    suspend fun addGrievanceFollowUp(
        token: String,
        grievanceId: Long,
        body: GrievanceFollowUpRequest,
    ): Response<GrievanceFollowUpResponse> =
        apiService.addGrievanceFollowUp("Bearer $token", grievanceId, body)

    suspend fun getDistributorSecondarySales(token: String): Response<DistributorSecondarySalesResponse> =
        apiService.getDistributorSecondarySales("Bearer $token")

    suspend fun upsertDistributorSecondarySale(
        token: String,
        body: DistributorSecondarySalesUpsertRequest,
    ): Response<DistributorSecondarySalesUpsertResponse> =
        apiService.upsertDistributorSecondarySale("Bearer $token", body)

    suspend fun deleteDistributorSecondarySale(
        token: String,
        entryId: Long,
    ): Response<DistributorSecondarySalesUpsertResponse> =
        apiService.deleteDistributorSecondarySale("Bearer $token", entryId)

    /**
     * Always labelled application/vnd.ms-excel in field "file". Preview asks for format "json",
     * while the download below sends the same part with format "xlsx".
     */
    suspend fun previewStatementOfAccount(
        token: String,
        bytes: ByteArray,
        filename: String,
    ): Response<StatementOfAccountResponse> {
        val body = bytes.toRequestBody("application/vnd.ms-excel".toMediaTypeOrNull())
        val part = MultipartBody.Part.createFormData("file", filename, body)
        return apiService.previewStatementOfAccount("Bearer $token", part, format = "json")
    }

    suspend fun downloadStatementOfAccountExcel(
        token: String,
        bytes: ByteArray,
        filename: String,
    ): Response<ResponseBody> {
        val body = bytes.toRequestBody("application/vnd.ms-excel".toMediaTypeOrNull())
        val part = MultipartBody.Part.createFormData("file", filename, body)
        return apiService.downloadStatementOfAccountExcel("Bearer $token", part, format = "xlsx")
    }

    suspend fun logExecutiveVisit(token: String, request: ExecutiveVisitRequest): Response<ApiResponse<Any>> =
        apiService.logExecutiveVisit("Bearer $token", request)

    suspend fun getFilledOrdersList(token: String): Response<FilledOrdersListResponse> =
        apiService.getFilledOrdersList("Bearer $token")

    suspend fun getFilledOrderDetail(token: String, orderId: Long): Response<FilledOrderDetailResponse> =
        apiService.getFilledOrderDetail(orderId, "Bearer $token")

    suspend fun deleteFilledOrder(token: String, orderId: Long): Response<SimpleStatusResponse> =
        apiService.deleteFilledOrder(orderId, "Bearer $token")

    suspend fun deleteSelectedFilledOrders(token: String, ids: List<Long>): Response<BulkDeleteResponse> =
        apiService.deleteSelectedFilledOrders("Bearer $token", IdsRequest(ids))

    suspend fun deleteOrderTracking(token: String, trackingId: Long): Response<ApiResponse<Any>> =
        apiService.deleteOrderTracking(trackingId, "Bearer $token")

    suspend fun deleteSelectedOrderTracking(token: String, ids: List<Long>): Response<ApiResponse<BulkDeleteData>> =
        apiService.deleteSelectedOrderTracking("Bearer $token", IdsRequest(ids))

    /**
     * confirm is 1 when confirmAll is set and null otherwise, so a plain delete sends no confirm
     * value.
     */
    suspend fun deleteOrderMatchRun(
        token: String,
        runId: Long,
        confirmAll: Boolean = false,
    ): Response<ApiResponse<Any>> =
        apiService.deleteOrderMatchRun(runId, "Bearer $token", confirm = if (confirmAll) 1 else null)

    suspend fun deleteOrderMatchSo(
        token: String,
        runId: Long,
        soNumber: String,
    ): Response<ApiResponse<Any>> =
        apiService.deleteOrderMatchSo(runId, soNumber, "Bearer $token")

    suspend fun deleteSelectedOrderMatchRuns(token: String, ids: List<Long>): Response<ApiResponse<BulkDeleteData>> =
        apiService.deleteSelectedOrderMatchRuns("Bearer $token", IdsRequest(ids))

    suspend fun uploadFilledOrder(
        token: String,
        file: MultipartBody.Part,
        fields: Map<String, RequestBody>,
    ): Response<FilledOrderUploadResponse> =
        apiService.uploadFilledOrder("Bearer $token", file, fields)

    suspend fun confirmFilledOrderQtyColumn(
        token: String,
        body: ConfirmFoQtyColumnRequest,
    ): Response<Map<String, Any?>> =
        apiService.confirmFilledOrderQtyColumn("Bearer $token", body)

    suspend fun analyzeSoPack(token: String, file: MultipartBody.Part): Response<SoPackAnalyzeResponse> =
        apiService.analyzeSoPack("Bearer $token", file)

    /**
     * Analyses an SO pack file on the IO dispatcher, reporting progress through [onProgress].
     */
    suspend fun analyzeSoPackWithProgress(
        token: String,
        bytes: ByteArray,
        filename: String,
        onProgress: (String) -> Unit,
    ): JsonObject = withContext(Dispatchers.IO) {
        // Endpoint paths are appended with a leading slash, so a base URL ending in "/" would give
        // a double slash in every URL built below.
        val base = RetrofitClient.getBaseUrl().trim()
        // File name and leading bytes are checked separately, so a correctly named file with other
        // content, or a misnamed archive, is still detected.
        val isZip = filename.lowercase().endsWith(".zip") || startsWithZip(bytes)
        val isRar = filename.lowercase().endsWith(".rar") || startsWithRar(bytes)
        // ZIP is checked first and rejected outright for SO packs, even though CI uploads accept
        // ZIP. A file named .rar whose bytes carry the ZIP signature is therefore rejected here as
        // well.
        if (isZip) {
            throw SoPackBusinessException("ZIP not supported. Upload a single PDF or RAR.")
        }

        // Requests below go through OkHttp directly and use blocking execute() calls. That is why
        // the whole function runs under withContext(Dispatchers.IO).
        val client = RetrofitClient.getOkHttpClient()
        // For RAR input the return value has the CI bulk result shape
        // (saved/duplicates/review/failed/total/results), not an SO analysis object.
        if (isRar) {
            onProgress("RAR detected — sending archive…")
            // 1) Server-side RAR import + save
            try {
                // Any exception from the server import triggers the on-device fallback. This
                // includes SoPackBusinessException, which is an IllegalStateException, so auth
                // errors are retried on-device as well.
                return@withContext ingestRarViaServer(client, base, token, bytes, filename)
            } catch (serverRar: Exception) {
                // If the archive cannot be read on the device, expandCiUploads throws and that
                // error propagates. The server error then only survives in the progress message.
                onProgress("Server RAR import failed — trying on-device…")
                // 2) On-device fallback: one PDF at a time
                val pdfs = expandCiUploads(listOf(bytes to filename))
                val rows = JsonArray()
                var nSaved = 0
                var unrestored = 0
                // Each PDF is saved independently. One failure becomes a "bad" row and the
                // remaining PDFs are still processed.
                pdfs.forEachIndexed { i, (pdf, name) ->
                    onProgress("RAR CI ${i + 1}/${pdfs.size}. ${name}…")
                    try {
                        val row = ingestOneCommercialInvoice(client, base, token, pdf, name)
                        rows.add(row)
                        if (ciStr(row, "state") == "ok") nSaved++
                        if (ciStr(row, "state") == "ok" && !ciBool(row, "tracking_restored")) unrestored++
                    } catch (e: Exception) {
                        rows.add(ciBulkRow(name, "bad", e.message ?: "save failed"))
                    }
                }
                return@withContext JsonObject().apply {
                    addProperty("saved", nSaved)
                    addProperty("duplicates", rows.count {
                        ciStr(it.asJsonObject, "state") == "dup"
                    })
                    addProperty("review", rows.count {
                        ciStr(it.asJsonObject, "state") == "review"
                    })
                    addProperty("failed", rows.count {
                        ciStr(it.asJsonObject, "state") == "bad"
                    })
                    addProperty("tracking_restored_count", unrestored)
                    addProperty("total", pdfs.size)
                    add("results", rows)
                    // "single" is added only when exactly one PDF was in the archive, so callers
                    // can show a one-file result without reading the list.
                    if (rows.size() == 1) add("single", rows[0])
                    addProperty("rar_fallback", true)
                    // The server error is kept alongside rar_fallback=true so callers can tell why
                    // the device path was used. It is "" when the exception had no message.
                    addProperty("server_rar_error", serverRar.message ?: "")
                }
            }
        }

        // The upload is labelled application/pdf. RAR input returned earlier and ZIP was rejected
        // above.
        onProgress("Uploading ${filename}…")
        val form = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart(
                "file", filename,
                bytes.toRequestBody("application/pdf".toMediaType()),
            )
            .build()
        val url = "$base/api/v1/mobile/so-pack/analyze/async"
        val resp = client.newCall(
            Request.Builder()
                .url(url)
                .header("Authorization", "Bearer $token")
                .header("Accept", "application/json")
                .post(form)
                .build(),
        ).execute()
        // raw is reused for every poll response below, so after this point it always holds the
        // latest body.
        var raw = resp.body?.string() ?: ""
        if (resp.code == 401 || resp.code == 403) {
            throw SoPackBusinessException(parseFlaskError(raw) ?: "Not logged in")
        }
        // A 2xx response with a blank body is treated as a failed upload.
        if (!resp.isSuccessful || raw.isBlank()) {
            throw SoPackBusinessException(parseFlaskError(raw) ?: plainHttpError("Upload failed", resp.code))
        }
        // Fast path: a 200 response with a JSON body may already hold the finished analysis. It
        // can come either wrapped (success/data) or bare, recognised by so_number or distributors.
        // Any other status, such as 202, skips straight to reading task_id.
        if (resp.code == 200 && raw.trimStart().let { it.startsWith("{") || it.startsWith("[") }) {
            try {
                val root = JsonParser.parseString(raw).asJsonObject
                if (root.has("data") || root.has("success")) {
                    if (root.has("success") && !root.get("success").asBoolean) {
                        throw SoPackBusinessException(parseFlaskError(raw) ?: "Upload failed")
                    }
                    // Returns the root itself when "data" is missing. If "data" is not an object,
                    // the cast fails and the generic catch below sends control to polling.
                    return@withContext root.getAsJsonObject("data") ?: root
                }
                // A parsed object that has neither the wrapper keys nor these result keys is left
                // to the task_id lookup below.
                if (root.has("so_number") || root.has("distributors")) return@withContext root
            } catch (e: SoPackBusinessException) { throw e }
            catch (_: Exception) { /* poll fallback */ }
        }
        // If the body is not a JSON object, the parser's own exception escapes here, not a
        // SoPackBusinessException. A missing task_id becomes "Upload failed".
        val taskId = JsonParser.parseString(raw).asJsonObject.get("task_id")?.asString
            ?: throw SoPackBusinessException("Upload failed")

        // The task id is put into the path exactly as the server returned it.
        val pollUrl = "$base/api/v1/mobile/so-pack/analyze/status/$taskId"
        var lastMsg = ""
        // The status is polled at most 600 times, 2 s apart, so a task may run for about 600 × 2 s
        // = 1200 s (20 minutes) before the timeout error is raised.
        repeat(600) {
            // Thread.sleep blocks the IO worker thread for each wait instead of suspending. This
            // is only acceptable because the whole body runs on Dispatchers.IO.
            Thread.sleep(2000L)
            val pr = client.newCall(
                Request.Builder()
                    .url(pollUrl)
                    .header("Authorization", "Bearer $token")
                    .header("Accept", "application/json")
                    .build(),
            ).execute()
            raw = pr.body?.string() ?: ""
            if (pr.code == 401 || pr.code == 403) {
                throw SoPackBusinessException(parseFlaskError(raw) ?: "Not logged in")
            }
            if (!pr.isSuccessful || raw.isBlank()) {
                throw SoPackBusinessException(parseFlaskError(raw) ?: plainHttpError("Could not read task status", pr.code))
            }
            val body = JsonParser.parseString(raw).asJsonObject
            // Any state other than "done" or "failed", including a missing state, just keeps
            // polling.
            val state = body.get("state")?.asString
            val msg = body.get("message")?.asString?.trim().orEmpty()
            // Only non-blank messages are reported, and the last one is kept so the timeout error
            // can say how far the task got. For example, a last message of "Parsing page 3" gives
            // "Upload timed out. Parsing page 3".
            if (msg.isNotBlank()) {
                lastMsg = msg
                onProgress(msg)
            }
            when (state) {
                "done" -> {
                    // A "done" state with no result object is reported as an error rather than
                    // returning null.
                    val result = body.getAsJsonObject("result")
                    return@withContext result
                        ?: throw SoPackBusinessException("Analysis finished but returned no data")
                }
                "failed" -> {
                    // Failure text comes from the task's "error" field, defaulting to "Upload
                    // failed".
                    throw SoPackBusinessException(body.get("error")?.asString ?: "Upload failed")
                }
            }
        }
        throw SoPackBusinessException("Upload timed out. ${lastMsg}")
    }

    /**
     * Uploads one or more CI PDFs / ZIP / RAR archives and returns per-file result rows with totals.
     */
    suspend fun uploadCommercialInvoicesWithProgress(
        token: String,
        files: List<Pair<ByteArray, String>>,
        onProgress: (String) -> Unit,
    ): JsonObject = withContext(Dispatchers.IO) {
        // Empty byte arrays are dropped silently. The error fires only when every input was empty.
        val clean = files.filter { (b, _) -> b.isNotEmpty() }
        if (clean.isEmpty()) {
            throw SoPackBusinessException("No fulfillment files to upload")
        }
        val base = RetrofitClient.getBaseUrl().trim()
        val client = RetrofitClient.getOkHttpClient()
        val rows = JsonArray()
        // All archives are expanded before any upload starts. An unsupported file, or a ZIP with
        // no PDFs, therefore aborts the whole batch with nothing uploaded.
        val pdfs = expandCiUploads(clean)
        // Counts use the same name-or-signature tests as expansion, but without the PDF check that
        // expansion applies first. A file named .zip whose bytes are a PDF is uploaded as a PDF
        // but still counted here.
        val zipN = clean.count { (b, n) ->
            val l = n.lowercase()
            l.endsWith(".zip") || startsWithZip(b)
        }
        val rarN = clean.count { (b, n) ->
            val l = n.lowercase()
            l.endsWith(".rar") || startsWithRar(b)
        }
        // Progress example: two ZIPs and one RAR that expand to 7 PDFs report "Unpacked 7 PDF(s)
        // from 2 ZIP + 1 RAR". Plain PDF batches get no unpack message.
        if (zipN + rarN >= 1) {
            val parts = ArrayList<String>()
            if (zipN > 0) parts.add("$zipN ZIP")
            if (rarN > 0) parts.add("$rarN RAR")
            onProgress("Unpacked ${pdfs.size} PDF(s) from ${parts.joinToString(" + ")}")
        }
        pdfs.forEachIndexed { i, (resolved, resolvedName) ->
            onProgress("Uploading ${i + 1}/${pdfs.size}: ${resolvedName}…")
            // An upload failure for one PDF becomes a "bad" row and does not stop the rest of the
            // batch.
            try {
                val row = ingestOneCommercialInvoice(client, base, token, resolved, resolvedName)
                rows.add(row)
            } catch (e: Exception) {
                rows.add(
                    ciBulkRow(
                        file = resolvedName,
                        state = "bad",
                        status = e.message ?: "Upload failed",
                    ),
                )
            }
        }
        var nSaved = 0
        var nDup = 0
        var nRev = 0
        var nFail = 0
        // Every row comes from ciBulkRow with one of these four states, so the four counts add up
        // to the number of rows.
        rows.forEach { el ->
            when (ciStr(el.asJsonObject, "state")) {
                "ok" -> nSaved++
                "dup" -> nDup++
                "review" -> nRev++
                "bad" -> nFail++
            }
        }
        val unrestored = rows.count { el ->
            val o = el.asJsonObject
            ciStr(o, "state") == "ok" && !ciBool(o, "tracking_restored")
        }
        JsonObject().apply {
            addProperty("saved", nSaved)
            addProperty("duplicates", nDup)
            addProperty("review", nRev)
            addProperty("failed", nFail)
            addProperty("tracking_restored_count", unrestored)
            // total counts PDFs after expansion, not the files passed in. One ZIP holding five
            // PDFs gives total 5.
            addProperty("total", pdfs.size)
            add("results", rows)
            if (rows.size() == 1) add("single", rows[0])
            // zip_count and rar_count are present only when at least one archive was uploaded.
            if (zipN + rarN > 0) {
                addProperty("zip_count", zipN)
                addProperty("rar_count", rarN)
            }
        }
    }

    /**
     * Expands a mixed list into individual PDFs while keeping input order. Each archive's PDFs
     * replace it in place.
     */
    internal fun expandCiUploads(files: List<Pair<ByteArray, String>>): List<Pair<ByteArray, String>> {
        val out = mutableListOf<Pair<ByteArray, String>>()
        files.forEach { (bytes, name) ->
            val lower = name.lowercase()
            when {
                // The PDF test comes first, so content that starts with the PDF signature is
                // treated as a PDF whatever its extension. A bare PDF with a blank name gets
                // "CI.pdf".
                lower.endsWith(".pdf") || startsWithPdf(bytes) ->
                    out.add(bytes to ciBasename(name, "CI.pdf"))
                lower.endsWith(".zip") || startsWithZip(bytes) ->
                    out.addAll(unpackCiZip(bytes, name))
                lower.endsWith(".rar") || startsWithRar(bytes) ->
                    out.addAll(unpackCiRar(bytes, name))
                else -> throw SoPackBusinessException(
                    "Unsupported file: $name. Upload PDF, ZIP, or RAR.",
                )
            }
        }
        return out
    }

    /**
     * Reads the whole archive in memory. Entries are filtered by name only, and each PDF's bytes
     * are fully buffered.
     */
    private fun unpackCiZip(bytes: ByteArray, archiveName: String): List<Pair<ByteArray, String>> {
        val out = mutableListOf<Pair<ByteArray, String>>()
        ZipInputStream(ByteArrayInputStream(bytes)).use { zin ->
            while (true) {
                val entry = zin.nextEntry ?: break
                try {
                    // continue still runs the finally block, so closeEntry is called for skipped
                    // entries too.
                    if (entry.isDirectory) continue
                    // Folder paths are flattened to the file name. Two "a.pdf" entries in
                    // different folders therefore come out with the same name. A blank name
                    // becomes "", which fails the .pdf test and is skipped.
                    val base = ciBasename(entry.name, "")
                    // The extension test ignores case, so "INV.PDF" is accepted.
                    if (!base.endsWith(".pdf", ignoreCase = true)) continue
                    out.add(zin.readBytes() to base)
                } finally {
                    zin.closeEntry()
                }
            }
        }
        // An archive with only non-PDF entries is an error rather than an empty upload.
        if (out.isEmpty()) {
            throw SoPackBusinessException("No PDFs inside $archiveName")
        }
        return out
    }

    private fun unpackCiRar(bytes: ByteArray, archiveName: String): List<Pair<ByteArray, String>> {
        return try {
            com.talterel.nexora20.data.local.CiArchiveUnpack.unpackRar(bytes, archiveName)
        } catch (e: SoPackBusinessException) {
            // Errors that already carry a user-facing message pass through unchanged. Only other
            // exceptions are wrapped with the archive name.
            throw e
        } catch (e: Exception) {
            throw SoPackBusinessException(
                "Could not read RAR ($archiveName): ${e.message ?: "invalid archive"}",
            )
        }
    }

    /**
     * Uploads a RAR archive for server-side CI import and returns the bulk result shape.
     */
    internal fun ingestRarViaServer(
        client: OkHttpClient,
        base: String,
        token: String,
        bytes: ByteArray,
        filename: String,
    ): JsonObject {
        val ep = base + "/api/v1/order-fulfillment/upload/invoice"
        // The RAR goes to the same invoice upload endpoint as single PDFs, labelled with a RAR
        // media type.
        val data = postCiMultipart(client, token, ep, bytes, filename, mediaType = "application/vnd.rar")
        // If the server has already processed every file and returned its own bulk result, it is
        // passed through as is.
        if (data.has("results") && data["results"].isJsonArray) {
            return data
        }
        // Otherwise the response is treated as a single CI preview and confirmed exactly like an
        // uploaded PDF.
        val row = confirmUploadedCiPreview(client, base, token, filename, data)
        val state = row.get("state")?.asString
        // Wraps the one row in the bulk result shape so both RAR branches return the same keys.
        // Every count is 0 or 1 and total is 1.
        return JsonObject().apply {
            addProperty("saved", if (state == "ok") 1 else 0)
            addProperty("duplicates", if (state == "dup") 1 else 0)
            addProperty("review", if (state == "review") 1 else 0)
            addProperty("failed", if (state == "bad") 1 else 0)
            addProperty("tracking_restored_count", if (row.get("tracking_restored")?.asBoolean == true) 1 else 0)
            addProperty("total", 1)
            add("results", JsonArray().apply { add(row) })
        }
    }

    /**
     * Uploads one CI PDF and confirms it, returning one result row.
     */
    internal fun ingestOneCommercialInvoice(
        client: OkHttpClient,
        base: String,
        token: String,
        bytes: ByteArray,
        filename: String,
    ): JsonObject {
        // Two requests per PDF: the upload returns a preview, and the confirm step then links or
        // saves it. Errors from either step propagate to the caller.
        val up = postCiMultipart(
            client, token,
            "$base/api/v1/order-fulfillment/upload/invoice",
            bytes, filename,
        )
        return confirmUploadedCiPreview(client, base, token, filename, up)
    }

    /**
     * Confirms one uploaded CI preview via confirm-ci-link or confirm-ci-only and returns one result row.
     */
    private fun confirmUploadedCiPreview(
        client: OkHttpClient,
        base: String,
        token: String,
        filename: String,
        up: JsonObject,
    ): JsonObject {
        // Both values are trimmed, and "" when missing, so they can go straight into result rows
        // without null checks.
        val invNo = ciStr(up, "invoice_no")
        val orderRef = ciStr(up, "order_ref_no")
        // A duplicate flagged at upload time short-circuits both confirm calls. The status text
        // falls back from message to link_error to a fixed text, skipping blank values at each
        // step.
        if (ciBool(up, "is_duplicate")) {
            val msg = ciStr(up, "message").ifBlank { ciStr(up, "link_error") }
                .ifBlank { "Duplicate — already processed" }
            return ciBulkRow(filename, "dup", msg, invoiceNo = invNo, orderRef = orderRef)
        }

        val partyMatch = ciObj(up, "party_match")
        val partyStatus = ciStr(partyMatch, "status")
        val soDist = ciObj(partyMatch, "so_distributor")
        val ciDist = ciObj(partyMatch, "ci_distributor")
        val soDistId = ciLong(soDist, "id")
        val ciDistId = ciLong(ciDist, "id")
        // A party counts as acceptable when it matched, when the server gave no status at all, or
        // when it is "unmatched" but the SO side has a distributor id and the CI side has none.
        // Any "mismatch", and "unmatched" with a CI distributor id present, leave partyOk false.
        val partyOk = partyStatus == "matched" ||
            partyStatus.isBlank() ||
            (partyStatus == "unmatched" && soDistId != null && ciDistId == null)
        val sugg = ciObj(up, "suggested_distributor")
        val suggId = ciLong(sugg, "id")
        val noMatch = ciBool(up, "no_match_found")
        val compare = ciObj(up, "compare")
        val soFile = ciObj(up, "matching_sales_order")
        val orderMatchSo = ciObj(up, "order_match_so")
        // The SO match is trusted only if matching_sales_order or order_match_so is present and
        // there is evidence of a real order behind it. A present order_match_so satisfies both
        // halves by itself. A bare matching_sales_order object with none of the listed flags,
        // references or tracking id does not count.
        val hasRealSoMatch = (soFile != null || orderMatchSo != null) &&
            ((compare != null && ciBool(compare, "so_has_file")) ||
                ciStr(soFile, "sales_order_file_reference").isNotBlank() ||
                ciBool(soFile, "has_sales_order") ||
                ciBool(soFile, "from_order_match") ||
                orderMatchSo != null ||
                ciLong(soFile, "tracking_id") != null)
        // A present but null or non-numeric extracted_amount also yields null, and "amount" is
        // then left out of the confirm body rather than sent as zero.
        val amt = when {
            up.has("extracted_amount") -> ciDouble(up, "extracted_amount")
            else -> null
        }
        val ok = ciStr(partyMatch, "status") != "mismatch" && partyOk

        // The link path is tried before the CI-only path, so a preview carrying both a real SO
        // match and no_match_found is always linked. Any confirm-ci-link failure comes back as a
        // row and never falls through to CI-only.
        if (hasRealSoMatch && (partyOk || partyStatus == "matched")) {
            val body = JsonObject().apply {
                // orderRef is never null here, because ciStr returns "" for a missing key. A
                // preview without order_ref_no therefore sends an empty string, not an absent
                // field.
                addProperty("order_ref_no", orderRef)
                up.get("commercial_invoice_file_reference")?.let { add("commercial_invoice_file_reference", it) }
                up.get("commercial_invoice_parsed")?.let { add("commercial_invoice_parsed", it) }
                amt?.let { addProperty("amount", it) }
            }
            val out = postCiJson(client, token, "$base/api/v1/order-fulfillment/confirm-ci-link", body)
            // is_duplicate takes precedence over link_error. A response carrying both becomes a
            // "dup" row, using the link_error text as its status.
            if (ciBool(out, "is_duplicate") || ciStr(out, "link_error").isNotBlank()) {
                val st = if (ciBool(out, "is_duplicate")) "dup" else "bad"
                return ciBulkRow(
                    filename, st,
                    ciStr(out, "link_error").ifBlank { "Duplicate / link error" },
                    invNo, orderRef,
                )
            }
            // The tracking id may be absent from the confirm response. The row then omits
            // tracking_id and the status text shows "—" in its place.
            val tid = ciLong(out, "tracking_id")
            return ciBulkRow(
                filename, "ok",
                "Linked to SO · tracking #${ciLongDash(out, "tracking_id")}",
                invNo, orderRef, tid, ciBool(out, "tracking_restored"),
            )
        }

        // CI-only saving needs four things at once: the server reported no SO match, the party is
        // acceptable, its status is exactly "matched", and a suggested distributor id parses. A
        // blank or "unmatched" party status, or a suggestion without an id, falls to review
        // instead.
        if (noMatch && ok && partyStatus == "matched" && suggId != null) {
            val body = JsonObject().apply {
                addProperty("order_ref_no", orderRef)
                addProperty("invoice_no", invNo)
                addProperty("distributor_id", suggId)
                up.get("commercial_invoice_file_reference")?.let { add("commercial_invoice_file_reference", it) }
                up.get("commercial_invoice_parsed")?.let { add("commercial_invoice_parsed", it) }
                // The party-mismatch acknowledgement is always false, so this automatic path never
                // asks the server to accept a mismatch.
                addProperty("acknowledge_party_mismatch", false)
                amt?.let { addProperty("amount", it) }
            }
            val out = postCiJson(client, token, "$base/api/v1/order-fulfillment/confirm-ci-only", body)
            if (ciBool(out, "is_duplicate") || ciStr(out, "link_error").isNotBlank()) {
                val st = if (ciBool(out, "is_duplicate")) "dup" else "bad"
                return ciBulkRow(
                    filename, st,
                    ciStr(out, "link_error").ifBlank { "Duplicate / save error" },
                    invNo, orderRef,
                )
            }
            return ciBulkRow(
                filename, "ok",
                "CI-only saved · tracking #${ciLongDash(out, "tracking_id")}",
                invNo, orderRef, ciLong(out, "tracking_id"), ciBool(out, "tracking_restored"),
            )
        }

        // Every preview that took neither confirm path ends here. no_match_found wins over a
        // "mismatch" party status when picking the text. Review rows carry invoice and order
        // numbers but never a tracking id.
        val why = when {
            noMatch -> "Needs review — pick distributor / confirm CI-only"
            partyStatus == "mismatch" -> "Needs review — party mismatch"
            else -> "Needs review"
        }
        return ciBulkRow(filename, "review", why, invNo, orderRef)
    }

    private fun postCiMultipart(
        client: OkHttpClient,
        token: String,
        url: String,
        bytes: ByteArray,
        filename: String,
        mediaType: String = "application/pdf",
    ): JsonObject {
        val form = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart(
                "file", filename,
                bytes.toRequestBody(mediaType.toMediaTypeOrNull()),
            )
            .build()
        val resp = client.newCall(
            Request.Builder()
                .url(url)
                .header("Authorization", "Bearer $token")
                .header("Accept", "application/json")
                .post(form)
                .build(),
        ).execute()
        // use closes the response body after parsing, even when parsing throws.
        return resp.use { parseFlaskData(it, "CI upload") }
    }

    private fun postCiJson(client: OkHttpClient, token: String, url: String, body: JsonObject): JsonObject {
        val resp = client.newCall(
            Request.Builder()
                .url(url)
                .header("Authorization", "Bearer $token")
                .header("Accept", "application/json")
                .header("Content-Type", "application/json")
                .post(body.toString().toRequestBody("application/json".toMediaTypeOrNull()))
                .build(),
        ).execute()
        // use closes the response body after parsing, even when parsing throws.
        return resp.use { parseFlaskData(it, "CI save") }
    }

    private fun parseFlaskData(resp: okhttp3.Response, label: String): JsonObject {
        val raw = resp.body?.string() ?: ""
        // Auth codes are checked before isSuccessful, so a 401 or 403 with no parsable error body
        // reads "Not logged in" rather than the generic label-based message.
        if (resp.code == 401 || resp.code == 403) {
            throw SoPackBusinessException(parseFlaskError(raw) ?: "Not logged in")
        }
        if (!resp.isSuccessful) {
            throw SoPackBusinessException(parseFlaskError(raw) ?: plainHttpError("$label failed", resp.code))
        }
        // Both malformed JSON and valid JSON that is not an object, such as an array, end up as
        // this labelled error.
        val parsed = try { JsonParser.parseString(raw).asJsonObject } catch (_: Exception) {
            throw SoPackBusinessException("$label returned invalid response")
        }
        // A 2xx response with success=false is still treated as a failure.
        if (parsed.has("success") && !parsed.get("success").asBoolean) {
            throw SoPackBusinessException(parseFlaskError(raw) ?: "$label failed")
        }
        // A successful response without a "data" object yields an empty object, not an error. For
        // example, {"success":true} from the upload step gives a preview with no flags and a blank
        // party status, which confirmUploadedCiPreview turns into a plain "Needs review" row. If
        // "data" is present but is not an object, getAsJsonObject throws ClassCastException, which
        // is not a SoPackBusinessException.
        return parsed.getAsJsonObject("data") ?: JsonObject()
    }

    /**
     * tracking_id is written only when known, and tracking_restored only when true. Readers must
     * treat an absent key as "no id" or false, as ciLong and ciBool do.
     */
    internal fun ciBulkRow(
        file: String,
        state: String,
        status: String,
        invoiceNo: String = "",
        orderRef: String = "",
        trackingId: Long? = null,
        trackingRestored: Boolean = false,
    ): JsonObject = JsonObject().apply {
        addProperty("file", file)
        addProperty("state", state)
        addProperty("status", status)
        addProperty("invoice_no", invoiceNo)
        addProperty("order_ref_no", orderRef)
        trackingId?.let { addProperty("tracking_id", it) }
        if (trackingRestored) addProperty("tracking_restored", true)
    }

    /**
     * Handles both separator styles: "dir\\sub/inv.pdf" gives "inv.pdf". A name ending in a
     * separator, or one that is blank after trimming, yields the fallback.
     */
    private fun ciBasename(raw: String, fallback: String): String =
        raw.replace('\\', '/').substringAfterLast('/').trim().ifBlank { fallback }

    /**
     * At least four bytes are required before the signature is inspected, so short or empty input
     * is never read out of range.
     */
    private fun startsWithPdf(bytes: ByteArray): Boolean =
        bytes.size >= 4 && bytes[0] == 0x25.toByte() && bytes[1] == 0x50.toByte() &&
            bytes[2] == 0x44.toByte() && bytes[3] == 0x46.toByte()

    private fun startsWithZip(bytes: ByteArray): Boolean =
        bytes.size >= 2 && bytes[0] == 0x50.toByte() && bytes[1] == 0x4B.toByte()

    /** RAR signature `Rar` (0x52 0x61 0x72). */
    internal fun startsWithRar(bytes: ByteArray): Boolean =
        bytes.size >= 4 && bytes[0] == 0x52.toByte() && bytes[1] == 0x61.toByte() &&
            bytes[2] == 0x72.toByte()

    /**
     * Objects, arrays and JSON null all read as "". Numbers come back as their text, so 123
     * becomes "123".
     */
    private fun ciStr(obj: JsonObject?, key: String): String {
        val el = obj?.get(key) ?: return ""
        return if (el.isJsonNull || !el.isJsonPrimitive) "" else el.asString.trim()
    }

    /**
     * Only a JSON true or the string "true" (any case) gives true. The number 1 reads as false,
     * and so does anything missing or non-primitive.
     */
    private fun ciBool(obj: JsonObject?, key: String): Boolean {
        val el = obj?.get(key) ?: return false
        if (el.isJsonNull || !el.isJsonPrimitive) return false
        return try { el.asBoolean } catch (_: Exception) { false }
    }

    private fun ciObj(obj: JsonObject?, key: String): JsonObject? {
        val el = obj?.get(key) ?: return null
        return if (el.isJsonObject) el.asJsonObject else null
    }

    /**
     * A numeric string parses, so "12.5" gives 12.5. Text such as "abc" gives null instead of
     * throwing.
     */
    private fun ciDouble(obj: JsonObject?, key: String): Double? {
        val el = obj?.get(key) ?: return null
        if (el.isJsonNull || !el.isJsonPrimitive) return null
        return try { el.asDouble } catch (_: Exception) { null }
    }

    private fun ciLong(obj: JsonObject?, key: String): Long? {
        val el = obj?.get(key) ?: return null
        if (el.isJsonNull || !el.isJsonPrimitive) return null
        // Numbers are truncated, so 4.9 gives 4. A string "42" gives 42, while "4.5" or "true"
        // give null.
        return try { el.asLong } catch (_: Exception) { el.asString.toLongOrNull() }
    }

    /**
     * Used in status text so a missing id prints "—" rather than "null".
     */
    private fun ciLongDash(obj: JsonObject?, key: String): String =
        ciLong(obj, key)?.toString() ?: "—"

    suspend fun matchSoPackFilledOrder(
        token: String,
        body: SoPackFoMatchRequest,
    ): Response<SoPackFoMatchResponse> =
        apiService.matchSoPackFilledOrder("Bearer $token", body)

    suspend fun previewSoDirectAmMatch(
        token: String,
        body: SoDirectAmSaveRequest,
    ): Response<SoDirectAmPreviewResponse> =
        apiService.previewSoDirectAmMatch("Bearer $token", body)

    suspend fun saveSoDirectAmMatch(
        token: String,
        body: SoDirectAmSaveRequest,
    ): Response<SoDirectAmSaveResponse> =
        apiService.saveSoDirectAmMatch("Bearer $token", body)

    suspend fun planSoNoSheet(token: String, body: NoSheetPackRequest): Response<NoSheetResponse> =
        apiService.planSoNoSheet("Bearer $token", body)

    suspend fun saveSoNoSheet(token: String, body: NoSheetPackRequest): Response<NoSheetResponse> =
        apiService.saveSoNoSheet("Bearer $token", body)

    suspend fun recheckSoNoSheet(token: String, runId: Long): Response<NoSheetResponse> =
        apiService.recheckSoNoSheet("Bearer $token", runId)

    suspend fun nameRfa(token: String, body: RfaNameRequest): Response<Map<String, @JvmSuppressWildcards Any?>> =
        apiService.nameRfa("Bearer $token", body)

    /**
     * Reads the structured `error.code` from a Flask error body.
     */
    private fun parseFlaskErrorCode(raw: String): String? =
        if (raw.isNullOrBlank()) null else try {
            val errObj = JsonParser.parseString(raw).asJsonObject.getAsJsonObject("error")
            errObj?.get("code")?.asString?.takeIf { it.isNotBlank() }
        } catch (_: Exception) {
            null
        }

    /**
     * Extracts the error message from a Flask error body: `error` as a string or `error.message`.
     */
    private fun parseFlaskError(raw: String): String? =
        if (raw.isNullOrBlank()) null else try {
            val err = JsonParser.parseString(raw).asJsonObject.get("error") ?: return null
            when {
                err.isJsonPrimitive -> err.asString.takeIf { it.isNotBlank() }
                err.isJsonObject -> err.asJsonObject.get("message")?.asString?.takeIf { it.isNotBlank() }
                else -> null
            }
        } catch (_: Exception) {
            null
        }

    /**
     * Extends IllegalStateException, so any catch (e: Exception) also catches it. The SO-pack fast
     * path rethrows it explicitly so it is not mistaken for a parse failure. code is optional and
     * defaults to null.
     */
    class SoPackBusinessException(
        message: String,
        val code: String? = null,
    ) : IllegalStateException(message)

    suspend fun createDsrMarketVisit(token: String, body: DsrMarketVisitRequest): Response<ApiResponse<DsrMarketVisit>> =
        apiService.createDsrMarketVisit("Bearer $token", body)

    suspend fun updateDsrMarketVisit(token: String, visitId: Long, body: DsrMarketVisitRequest): Response<ApiResponse<DsrMarketVisit>> =
        apiService.updateDsrMarketVisit("Bearer $token", visitId, body)

    suspend fun deleteDsrMarketVisit(token: String, visitId: Long): Response<ApiResponse<Any>> =
        apiService.deleteDsrMarketVisit("Bearer $token", visitId)

    suspend fun listDsrMarketVisits(token: String, from: String? = null, to: String? = null, date: String? = null): Response<DsrMarketVisitListResponse> =
        apiService.listDsrMarketVisits("Bearer $token", from, to, date)

    suspend fun getDsrReportTree(token: String): Response<DsrReportTreeResponse> =
        apiService.getDsrReportTree("Bearer $token")

    suspend fun exportDsrMarketExcel(token: String, from: String, to: String, includeOwner: Boolean = false): Response<ResponseBody> =
        apiService.exportDsrMarketExcel("Bearer $token", from, to, includeOwner)

    /**
     * Both flags are sent as "1"/"0" text parts. Duplicates are skipped and the day is auto-closed
     * unless the caller turns them off.
     */
    suspend fun importDsrMarketExcel(
        token: String,
        file: MultipartBody.Part,
        skipDuplicates: Boolean = true,
        autoDayClose: Boolean = true,
    ): Response<ApiResponse<DsrImportResult>> {
        val skipBody = (if (skipDuplicates) "1" else "0").toRequestBody("text/plain".toMediaTypeOrNull())
        val autoBody = (if (autoDayClose) "1" else "0").toRequestBody("text/plain".toMediaTypeOrNull())
        return apiService.importDsrMarketExcel("Bearer $token", file, skipBody, autoBody)
    }

    suspend fun listDsrCompetitorBrands(token: String): Response<DsrCompetitorBrandsResponse> =
        apiService.listDsrCompetitorBrands("Bearer $token")

    suspend fun addDsrCompetitorBrand(token: String, name: String): Response<DsrCompetitorBrandsResponse> =
        apiService.addDsrCompetitorBrand("Bearer $token", DsrCompetitorBrandRequest(name))

    // ── DSR master lists ──────────────────────────────────────
    suspend fun listDsrMainCategories(token: String): Response<DsrMainCategoriesResponse> =
        apiService.listDsrMainCategories("Bearer $token")

    suspend fun addDsrMainCategory(token: String, name: String): Response<DsrMainCategoriesResponse> =
        apiService.addDsrMainCategory("Bearer $token", DsrMainCategoryRequest(name))

    suspend fun listDsrLowStockReasons(token: String): Response<DsrLowStockReasonsResponse> =
        apiService.listDsrLowStockReasons("Bearer $token")

    suspend fun addDsrLowStockReason(token: String, name: String): Response<DsrLowStockReasonsResponse> =
        apiService.addDsrLowStockReason("Bearer $token", DsrLowStockReasonRequest(name))

    suspend fun listDsrVisitIssues(token: String): Response<DsrVisitIssuesResponse> =
        apiService.listDsrVisitIssues("Bearer $token")

    suspend fun addDsrVisitIssue(token: String, name: String): Response<DsrVisitIssuesResponse> =
        apiService.addDsrVisitIssue("Bearer $token", DsrVisitIssueRequest(name))

    suspend fun listDsrPlacementCategories(token: String): Response<DsrPlacementCategoriesResponse> =
        apiService.listDsrPlacementCategories("Bearer $token")

    suspend fun addDsrPlacementCategory(token: String, name: String): Response<DsrPlacementCategoriesResponse> =
        apiService.addDsrPlacementCategory("Bearer $token", DsrPlacementCategoryRequest(name))

    suspend fun listDsrDrafts(token: String, date: String? = null): Response<DsrMarketVisitListResponse> =
        apiService.listDsrDrafts("Bearer $token", date)

    // ── DSR day sessions + drafts ─────────────────────────────
    suspend fun getDsrOpenDays(token: String, date: String? = null): Response<ApiResponse<DsrOpenDaysData>> =
        apiService.getDsrOpenDays("Bearer $token", date)

    suspend fun dsrPartyMatch(token: String, body: Map<String, @JvmSuppressWildcards Any?>): Response<ApiResponse<DsrPartyMatchData>> =
        apiService.dsrPartyMatch("Bearer $token", body)

    suspend fun resolveDsrDraft(token: String, visitId: Long, body: DsrDraftResolveRequest): Response<ApiResponse<Map<String, @JvmSuppressWildcards Any?>>> =
        apiService.resolveDsrDraft("Bearer $token", visitId, body)

    suspend fun dsrDayClose(token: String, date: String): Response<ApiResponse<DsrOpenDaysData>> =
        apiService.dsrDayClose("Bearer $token", DsrDayCloseRequest(date))

    // ── Approach Distributor ──────────────────────────────────
    suspend fun listApproachDistributors(token: String, query: String? = null): Response<ApproachDistributorListResponse> =
        apiService.listApproachDistributors("Bearer $token", query)

    suspend fun createApproachDistributor(token: String, body: ApproachDistributorRequest): Response<ApiResponse<ApproachDistributor>> =
        apiService.createApproachDistributor("Bearer $token", body)

    suspend fun updateApproachDistributor(token: String, id: Long, body: ApproachDistributorRequest): Response<ApiResponse<ApproachDistributor>> =
        apiService.updateApproachDistributor("Bearer $token", id, body)

    suspend fun deleteApproachDistributor(token: String, id: Long): Response<ApiResponse<Any>> =
        apiService.deleteApproachDistributor("Bearer $token", id)

    suspend fun addApproachDistributorNote(token: String, id: Long, text: String): Response<ApiResponse<ApproachDistributor>> =
        apiService.addApproachDistributorNote("Bearer $token", id, ApproachDistributorNoteRequest(text))

    suspend fun confirmApproachDistributor(token: String, id: Long): Response<ApiResponse<Map<String, @JvmSuppressWildcards Any?>>> =
        apiService.confirmApproachDistributor("Bearer $token", id)

    // ── Storage tab (Google Drive) ────────────────────────────
    suspend fun connectGoogleDrive(token: String): Response<ApiResponse<StorageConnectData>> =
        apiService.connectGoogleDrive("Bearer $token")

    suspend fun getStorageAccount(token: String): Response<ApiResponse<StorageAccountInfo>> =
        apiService.getStorageAccount("Bearer $token")

    suspend fun disconnectGoogleDrive(token: String): Response<ApiResponse<Map<String, String>>> =
        apiService.disconnectGoogleDrive("Bearer $token")

    suspend fun getStorageFiles(token: String): Response<ApiResponse<StorageFilesList>> =
        apiService.getStorageFiles("Bearer $token")

    suspend fun syncStorageFiles(token: String): Response<ApiResponse<StorageSyncResult>> =
        apiService.syncStorageFiles("Bearer $token")

    /**
     * Uses RetrofitClient's import service rather than the injected apiService. The folder name is
     * sent as a text/plain part, defaulting to "Catalogues".
     */
    suspend fun uploadStorageFile(token: String, filePart: MultipartBody.Part, folder: String = "Catalogues"): Response<ApiResponse<StorageUploadResult>> =
        RetrofitClient.getHopImportApiService()
            .uploadStorageFile("Bearer $token", filePart, folder.toRequestBody("text/plain".toMediaTypeOrNull()))

    suspend fun downloadStorageFile(token: String, fileId: String): Response<ResponseBody> =
        apiService.downloadStorageFile("Bearer $token", fileId)

    suspend fun getStorageFilePreview(token: String, fileId: String): Response<ApiResponse<StorageSpreadsheetPreview>> =
        apiService.getStorageFilePreview("Bearer $token", fileId)

    // ── Mail sync ──────────────────────────────────────────────
    suspend fun connectMailSync(token: String): Response<ApiResponse<StorageConnectData>> =
        apiService.connectMailSync("Bearer $token")

    suspend fun getMailSyncStatus(token: String): Response<ApiResponse<MailSyncStatus>> =
        apiService.getMailSyncStatus("Bearer $token")

    suspend fun disconnectMailSync(token: String): Response<ApiResponse<Map<String, String>>> =
        apiService.disconnectMailSync("Bearer $token")

    suspend fun pollMailSync(token: String, resetHistory: Boolean = false): Response<ApiResponse<MailSyncPollResult>> =
        apiService.pollMailSync("Bearer $token", resetHistory)

    suspend fun getMailSyncLog(token: String): Response<ApiResponse<MailSyncLogList>> =
        apiService.getMailSyncLog("Bearer $token")

    suspend fun getMailSyncPending(token: String): Response<ApiResponse<MailSyncPendingList>> =
        apiService.getMailSyncPending("Bearer $token")

    suspend fun confirmMailSyncPending(token: String, id: Long, distributorId: Long): Response<ApiResponse<Map<String, String>>> =
        apiService.confirmMailSyncPending("Bearer $token", id, mapOf("distributor_id" to distributorId))

    suspend fun rejectMailSyncPending(token: String, id: Long): Response<ApiResponse<Map<String, String>>> =
        apiService.rejectMailSyncPending("Bearer $token", id)

    suspend fun globalSearch(token: String, query: String): Response<GlobalSearchResponse> =
        apiService.globalSearch("Bearer $token", query)

    /**
     * The same query string fills both of the first two AskNexoraRequest fields.
     */
    suspend fun askNexora(
        token: String,
        query: String,
        context: String? = null,
        viaVoice: Boolean = false,
    ): Response<AskNexoraResponse> =
        apiService.askNexoraPost("Bearer $token", AskNexoraRequest(query, query, context, viaVoice))

    suspend fun listAskNexoraTroubleshoot(
        token: String,
    ): Response<com.talterel.nexora20.data.model.ApiResponse<AskNexoraTroubleshootListData>> =
        apiService.listAskNexoraTroubleshoot("Bearer $token")

    suspend fun deleteAskNexoraTroubleshoot(
        token: String,
        id: Long,
    ): Response<com.talterel.nexora20.data.model.ApiResponse<Any>> =
        apiService.deleteAskNexoraTroubleshoot("Bearer $token", id)

    suspend fun getOrderLifecycleTracking(token: String, trackingId: Long): Response<OrderLifecycleDetailResponse> =
        apiService.getOrderLifecycleTracking(trackingId, "Bearer $token")

    suspend fun downloadOrderLifecycleFile(token: String, trackingId: Long, kind: String): Response<ResponseBody> =
        apiService.downloadOrderLifecycleFile(trackingId, "Bearer $token", kind)

    suspend fun getOrderFulfillmentUploads(token: String): Response<OrderFulfillmentUploadsResponse> =
        apiService.getOrderFulfillmentUploads("Bearer $token")

    suspend fun getOrderMatchList(token: String): Response<OrderMatchListResponse> =
        apiService.getOrderMatchList("Bearer $token")

    /**
     * onlyUnmatched is 1 when needsAttentionOnly is set and null otherwise. A null limit is passed
     * through.
     */
    suspend fun getAutoMatchLog(
        token: String,
        needsAttentionOnly: Boolean = false,
        limit: Int? = null,
    ): Response<ApiResponse<AutoMatchLogList>> =
        apiService.getAutoMatchLog(
            "Bearer $token",
            onlyUnmatched = if (needsAttentionOnly) 1 else null,
            limit = limit,
        )

    suspend fun getPendingSo(token: String): Response<PendingSoResponse> =
        apiService.getPendingSo("Bearer $token")

    /**
     * include is always sent, as 1 or 0.
     */
    suspend fun getOrderMatchDetail(
        token: String,
        runId: Long,
        includeDocuments: Boolean = false,
    ): Response<OrderMatchDetailResponse> =
        apiService.getOrderMatchDetail(
            runId,
            include = if (includeDocuments) 1 else 0,
            authHeader = "Bearer $token",
        )

    // ── My To-Do Reminder (personal) ──────────────────────────
    suspend fun listPersonalTodos(
        token: String,
        bucket: String? = null,
        status: String? = null,
        category: String? = null,
        q: String? = null,
    ): Response<ApiResponse<PersonalTodoListData>> =
        apiService.listPersonalTodos(
            "Bearer $token", bucket = bucket, status = status, category = category, q = q
        )

    suspend fun getPersonalTodoSummary(token: String): Response<ApiResponse<PersonalTodoSummary>> =
        apiService.getPersonalTodoSummary("Bearer $token")

    suspend fun createPersonalTodo(token: String, body: PersonalTodoRequest): Response<ApiResponse<PersonalTodo>> =
        apiService.createPersonalTodo("Bearer $token", body)

    suspend fun updatePersonalTodo(token: String, id: Long, body: PersonalTodoRequest): Response<ApiResponse<PersonalTodo>> =
        apiService.updatePersonalTodo("Bearer $token", id, body)

    suspend fun deletePersonalTodo(token: String, id: Long): Response<ApiResponse<Any>> =
        apiService.deletePersonalTodo("Bearer $token", id)

    suspend fun markPersonalTodoDone(token: String, id: Long): Response<ApiResponse<PersonalTodo>> =
        apiService.markPersonalTodoDone("Bearer $token", id)

    suspend fun markPersonalTodoHold(token: String, id: Long): Response<ApiResponse<PersonalTodo>> =
        apiService.markPersonalTodoHold("Bearer $token", id)

    suspend fun reopenPersonalTodo(token: String, id: Long): Response<ApiResponse<PersonalTodo>> =
        apiService.reopenPersonalTodo("Bearer $token", id)

    /**
     * Only the values the caller sets go into the body. Blank strings and a null minutes are
     * dropped, so minutes=30 alone sends {"minutes":30}. With nothing set, an empty body is sent.
     */
    suspend fun snoozePersonalTodo(
        token: String,
        id: Long,
        preset: String? = null,
        minutes: Int? = null,
        reminderDatetime: String? = null,
    ): Response<ApiResponse<PersonalTodo>> {
        val body = mutableMapOf<String, Any>()
        if (!preset.isNullOrBlank()) body["preset"] = preset
        if (minutes != null) body["minutes"] = minutes
        if (!reminderDatetime.isNullOrBlank()) body["reminder_datetime"] = reminderDatetime
        return apiService.snoozePersonalTodo("Bearer $token", id, body)
    }

    suspend fun getPersonalTodoDueReminders(token: String): Response<ApiResponse<PersonalTodoListData>> =
        apiService.getPersonalTodoDueReminders("Bearer $token")

    // ── Tour Plan / PJP ───────────────────────────────────────
    suspend fun listPjpMonths(token: String): Response<ApiResponse<PjpMonthsListData>> =
        apiService.listPjpMonths("Bearer $token")

    suspend fun getPjpMonth(token: String, yearMonth: String): Response<ApiResponse<PjpMonthData>> =
        apiService.getPjpMonth("Bearer $token", yearMonth)

    suspend fun upsertPjpDay(token: String, planDate: String, body: PjpDayRequest): Response<ApiResponse<PjpDay>> =
        apiService.upsertPjpDay("Bearer $token", planDate, body)

    suspend fun clearPjpDay(token: String, planDate: String): Response<ApiResponse<Map<String, Any>>> =
        apiService.clearPjpDay("Bearer $token", planDate)

    suspend fun getPjpWeek(token: String, weekOffset: Int = 0): Response<ApiResponse<PjpWeekData>> =
        apiService.getPjpWeek("Bearer $token", weekOffset)

    suspend fun importPjpExcel(token: String, file: MultipartBody.Part): Response<ApiResponse<PjpMonthData>> =
        apiService.importPjpExcel("Bearer $token", file)

    suspend fun previewPjpExcelImport(token: String, file: MultipartBody.Part): Response<ApiResponse<PjpImportPreviewData>> =
        apiService.previewPjpExcelImport("Bearer $token", file)

    suspend fun bulkUpsertPjpMonth(
        token: String,
        yearMonth: String,
        body: PjpBulkUpsertRequest,
    ): Response<ApiResponse<PjpMonthData>> =
        apiService.bulkUpsertPjpMonth("Bearer $token", yearMonth, body)

    // ── CALLING MODULE ────────────────────────────────────────
    suspend fun listCallListBatches(token: String): Response<ApiResponse<List<CallListBatch>>> =
        apiService.listCallListBatches("Bearer $token")

    /**
     * The title is trimmed. A blank or null title sends no title part at all.
     */
    suspend fun uploadCallList(token: String, file: MultipartBody.Part, title: String?): Response<ApiResponse<CallListBatch>> =
        apiService.uploadCallList(
            "Bearer $token",
            file,
            title?.trim()?.takeIf { it.isNotEmpty() }?.toRequestBody("text/plain".toMediaTypeOrNull()),
        )

    suspend fun getCallListBatch(token: String, batchId: Long): Response<ApiResponse<CallListBatch>> =
        apiService.getCallListBatch("Bearer $token", batchId)

    /**
     * Offset paging, 100 rows per page by default. Null filters are passed through as null.
     */
    suspend fun listCallListRows(
        token: String,
        batchId: Long,
        state: String? = null,
        city: String? = null,
        district: String? = null,
        status: String? = null,
        q: String? = null,
        limit: Int = 100,
        offset: Int = 0,
    ): Response<ApiResponse<CallListRowsPage>> =
        apiService.listCallListRows(
            "Bearer $token", batchId,
            state = state, city = city, district = district,
            status = status, q = q, limit = limit, offset = offset,
        )

    suspend fun updateCallListRow(
        token: String,
        rowId: Long,
        body: CallListRowUpdateRequest,
    ): Response<ApiResponse<CallListRow>> =
        apiService.updateCallListRow("Bearer $token", rowId, body)

    suspend fun listCallListBrands(token: String): Response<ApiResponse<List<String>>> =
        apiService.listCallListBrands("Bearer $token")

    suspend fun addCallListBrand(token: String, brandName: String): Response<ApiResponse<List<String>>> =
        apiService.addCallListBrand("Bearer $token", mapOf("brand_name" to brandName))

    suspend fun addCallListDeal(token: String, dealName: String): Response<ApiResponse<List<String>>> =
        apiService.addCallListDeal("Bearer $token", mapOf("deal_name" to dealName))

    suspend fun exportCallList(token: String, batchId: Long): Response<ResponseBody> =
        apiService.exportCallList("Bearer $token", batchId)

    suspend fun deleteCallListBatch(token: String, batchId: Long): Response<ApiResponse<Map<String, Any>>> =
        apiService.deleteCallListBatch("Bearer $token", batchId)

    // ── DAILY CALL ──────────────────────────────────────────────
    suspend fun getDailyRetailerQueue(token: String): Response<ApiResponse<com.talterel.nexora20.data.model.DailyRetailerQueueData>> =
        apiService.getDailyRetailerQueue("Bearer $token")

    suspend fun setDailyRetailerStatus(token: String, id: Long, body: com.talterel.nexora20.data.model.DailyRetailerStatusRequest): Response<ApiResponse<com.talterel.nexora20.data.model.DailyRetailerQueueData>> =
        apiService.setDailyRetailerStatus("Bearer $token", id, body)

    suspend fun saveDailyRetailerAnswers(token: String, id: Long, body: com.talterel.nexora20.data.model.DailyRetailerAnswersRequest): Response<ApiResponse<com.talterel.nexora20.data.model.DailyRetailerCallItem>> =
        apiService.saveDailyRetailerAnswers("Bearer $token", id, body)

    suspend fun addDailyCallQuestion(token: String, question: String): Response<ApiResponse<Map<String, Any>>> =
        apiService.addDailyCallQuestion("Bearer $token", mapOf("question" to question))

    suspend fun deleteDailyCallQuestion(token: String, id: Long): Response<ApiResponse<Map<String, Any>>> =
        apiService.deleteDailyCallQuestion("Bearer $token", id)

    suspend fun getDailyCallArchive(token: String): Response<ApiResponse<com.talterel.nexora20.data.model.DailyCallArchiveTree>> =
        apiService.getDailyCallArchive("Bearer $token")

    suspend fun getDailyCallArchiveDay(token: String, date: String): Response<ApiResponse<com.talterel.nexora20.data.model.DailyCallArchiveDayData>> =
        apiService.getDailyCallArchiveDay("Bearer $token", date)

    // ── TEAM DUTY ───────────────────────────────────────────────
    suspend fun getTeamDuty(token: String): Response<ApiResponse<TeamDutyStatus>> =
        apiService.getTeamDuty("Bearer $token")

    /**
     * With no location supplied, a default TeamDutyLocationRequest() is sent rather than no body.
     */
    suspend fun startTeamDuty(
        token: String,
        body: TeamDutyLocationRequest = TeamDutyLocationRequest(),
    ): Response<ApiResponse<TeamDutyStatus>> =
        apiService.startTeamDuty("Bearer $token", body)

    suspend fun endTeamDuty(
        token: String,
        body: TeamDutyLocationRequest = TeamDutyLocationRequest(),
    ): Response<ApiResponse<TeamDutyStatus>> =
        apiService.endTeamDuty("Bearer $token", body)

    suspend fun getTeamLive(token: String): Response<ApiResponse<TeamLiveData>> =
        apiService.getTeamLive("Bearer $token")

    suspend fun getBillingProducts(token: String): Response<ApiResponse<BillingProductsData>> =
        apiService.getBillingProducts("Bearer $token")

    suspend fun getBillingConfig(token: String): Response<ApiResponse<BillingConfigStatus>> =
        apiService.getBillingConfig("Bearer $token")
}
