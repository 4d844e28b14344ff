package com.talterel.nexora20.data.api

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
import com.talterel.nexora20.data.model.DailyCallArchiveDayData
import com.talterel.nexora20.data.model.DailyCallArchiveTree
import com.talterel.nexora20.data.model.DailyRetailerAnswersRequest
import com.talterel.nexora20.data.model.DailyRetailerCallItem
import com.talterel.nexora20.data.model.DailyRetailerQueueData
import com.talterel.nexora20.data.model.DailyRetailerStatusRequest
import com.talterel.nexora20.data.model.DeleteAccountRequest
import com.talterel.nexora20.data.model.DistributorParty
import com.talterel.nexora20.data.model.DistributorPaymentDepositRequest
import com.talterel.nexora20.data.model.DistributorPaymentDepositResponse
import com.talterel.nexora20.data.model.DistributorPaymentStatusResponse
import com.talterel.nexora20.data.model.DistributorSecondarySalesResponse
import com.talterel.nexora20.data.model.DistributorSecondarySalesUpsertRequest
import com.talterel.nexora20.data.model.DistributorSecondarySalesUpsertResponse
import com.talterel.nexora20.data.model.DistributorZoneResponse
import com.talterel.nexora20.data.model.DocPreview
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
import com.talterel.nexora20.data.model.HopBooksInsightsData
import com.talterel.nexora20.data.model.HopBooksListData
import com.talterel.nexora20.data.model.HopChequesData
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
import com.talterel.nexora20.data.model.HopExpenseCategoriesData
import com.talterel.nexora20.data.model.HopExpenseCategory
import com.talterel.nexora20.data.model.HopFabricBank
import com.talterel.nexora20.data.model.HopFinancialYearsData
import com.talterel.nexora20.data.model.HopFirmProfile
import com.talterel.nexora20.data.model.HopFixedAsset
import com.talterel.nexora20.data.model.HopFixedAssetsData
import com.talterel.nexora20.data.model.HopGstHsnReport
import com.talterel.nexora20.data.model.HopGstinLookup
import com.talterel.nexora20.data.model.HopGstr1Report
import com.talterel.nexora20.data.model.HopItemCategoriesData
import com.talterel.nexora20.data.model.HopLoanAccount
import com.talterel.nexora20.data.model.HopLoansData
import com.talterel.nexora20.data.model.HopNamedMaster
import com.talterel.nexora20.data.model.HopNextDocNumber
import com.talterel.nexora20.data.model.HopOpenBillsData
import com.talterel.nexora20.data.model.HopOverdueBillsData
import com.talterel.nexora20.data.model.HopPartyDocumentEditData
import com.talterel.nexora20.data.model.HopPartyDupCheckData
import com.talterel.nexora20.data.model.HopPartyDupCheckRequest
import com.talterel.nexora20.data.model.HopPartySaveRequest
import com.talterel.nexora20.data.model.HopPaymentReminderData
import com.talterel.nexora20.data.model.HopPrintTheme
import com.talterel.nexora20.data.model.HopPrintThemeData
import com.talterel.nexora20.data.model.HopProduct
import com.talterel.nexora20.data.model.HopProfitLoss
import com.talterel.nexora20.data.model.HopRateCompareData
import com.talterel.nexora20.data.model.HopRecycleBinData
import com.talterel.nexora20.data.model.HopReorderData
import com.talterel.nexora20.data.model.HopReportBundle
import com.talterel.nexora20.data.model.HopReportCustomer
import com.talterel.nexora20.data.model.HopSample
import com.talterel.nexora20.data.model.HopStockJournalRequest
import com.talterel.nexora20.data.model.HopSuggestRateData
import com.talterel.nexora20.data.model.HopTargetRequest
import com.talterel.nexora20.data.model.HopTargetRow
import com.talterel.nexora20.data.model.HopTrialBalance
import com.talterel.nexora20.data.model.HopUnitsData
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
import com.talterel.nexora20.data.model.TaAddManualCategoryRequest
import com.talterel.nexora20.data.model.TaBreakupResponse
import com.talterel.nexora20.data.model.TaCreateYearData
import com.talterel.nexora20.data.model.TaCreateYearRequest
import com.talterel.nexora20.data.model.TaDistributorTargetSaveData
import com.talterel.nexora20.data.model.TaDistributorTargetSaveRequest
import com.talterel.nexora20.data.model.TaDistributorTargetsResponse
import com.talterel.nexora20.data.model.TaManualCategoryCatalogData
import com.talterel.nexora20.data.model.TaManualDistAchievementRequest
import com.talterel.nexora20.data.model.TaManualFyAchievementRequest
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

import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.PartMap
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming

/**
 * Retrofit service for the whole backend. Each call is a suspend function returning Response, so a
 * non-2xx status comes back as a value, not an exception, and callers must check isSuccessful
 * before reading body(). A network failure still throws, usually an IOException. No path has a
 * leading slash, so Retrofit resolves each one relative to the base URL and keeps any path prefix
 * it carries. The token is sent as the Authorization header exactly as passed; nothing here adds a
 * scheme prefix.
 */
interface ApiService {
    /**
     * Sent without an Authorization header. The LoginData it returns is the same type refreshToken
     * returns, so both responses can be stored the same way.
     */
    @POST("api/v1/auth/login")
    suspend fun login(@Body request: LoginRequest): Response<ApiResponse<LoginData>>

    /**
     * Unauthenticated, like login.
     */
    @POST("api/v1/signup")
    suspend fun signUp(@Body request: SignUpRequest): Response<ApiResponse<SignUpData>>

    // ── Password recovery ────────────────────────────────────────────────────
    @POST("api/v1/auth/forgot-password")
    suspend fun forgotPassword(
        @Body body: ForgotPasswordRequest,
    ): Response<ApiResponse<Any>>

    /**
     * No token parameter: the recovery calls from here through resetPasswordWithCode work before
     * sign-in.
     */
    @GET("api/v1/auth/secret-questions")
    suspend fun listSecretQuestions(): Response<ApiResponse<SecretQuestionsListData>>

    /**
     * Unauthenticated. The hint lookup is keyed only by what SecretQuestionHintRequest carries.
     */
    @POST("api/v1/auth/secret-question-hint")
    suspend fun secretQuestionHint(
        @Body body: SecretQuestionHintRequest,
    ): Response<ApiResponse<SecretQuestionHintData>>

    /**
     * Unauthenticated. The data type is Any, so callers should rely on the status and the
     * ApiResponse envelope rather than a typed payload.
     */
    @POST("api/v1/auth/request-password-reset")
    suspend fun requestPasswordReset(
        @Body body: RequestPasswordResetRequest,
    ): Response<ApiResponse<Any>>

    /**
     * Unauthenticated last step of the reset flow. The result is untyped, like
     * requestPasswordReset.
     */
    @POST("api/v1/auth/reset-password-with-code")
    suspend fun resetPasswordWithCode(
        @Body body: ResetPasswordWithCodeRequest,
    ): Response<ApiResponse<Any>>

    /**
     * From here on, recovery-PIN and profile calls need the caller's token.
     */
    @GET("api/v1/auth/recovery-pin-status")
    suspend fun getRecoveryPinStatus(
        @Header("Authorization") token: String,
    ): Response<ApiResponse<RecoveryPinStatusData>>

    /**
     * The result is typed Any, so only the status and envelope can be checked.
     */
    @POST("api/v1/auth/set-recovery-pin")
    suspend fun setRecoveryPin(
        @Header("Authorization") token: String,
        @Body body: SetRecoveryPinRequest,
    ): Response<ApiResponse<Any>>

    /**
     * Returns the whole updated UserProfileData, so the caller can replace its cached profile
     * instead of refetching.
     */
    @PUT("api/v1/me/secret-question")
    suspend fun setMySecretQuestion(
        @Header("Authorization") token: String,
        @Body body: SetSecretQuestionRequest,
    ): Response<ApiResponse<UserProfileData>>

    @GET("api/v1/me/ui-theme")
    suspend fun getMyUiTheme(
        @Header("Authorization") token: String,
    ): Response<ApiResponse<UiThemeData>>

    /**
     * Returns the stored theme, so the UI can apply exactly what was saved.
     */
    @PUT("api/v1/me/ui-theme")
    suspend fun setMyUiTheme(
        @Header("Authorization") token: String,
        @Body body: SetUiThemeRequest,
    ): Response<ApiResponse<UiThemeData>>

    @GET("api/v1/me/profile")
    suspend fun getMyProfile(
        @Header("Authorization") token: String,
    ): Response<ApiResponse<UserProfileData>>

    /**
     * PUT carrying UpdateUserProfileRequest. The reply is the full profile after the update.
     */
    @PUT("api/v1/me/profile")
    suspend fun updateMyProfile(
        @Header("Authorization") token: String,
        @Body body: UpdateUserProfileRequest,
    ): Response<ApiResponse<UserProfileData>>

    @POST("api/v1/me/delete-account")
    suspend fun deleteMyAccount(
        @Header("Authorization") token: String,
        @Body body: DeleteAccountRequest,
    ): Response<ApiResponse<Any>>

    @GET("api/v1/company-profile")
    suspend fun getCompanyProfile(
        @Header("Authorization") token: String,
    ): Response<ApiResponse<CompanyProfileData>>

    /**
     * Create and update both go through this single POST, and the saved profile comes back.
     */
    @POST("api/v1/company-profile")
    suspend fun saveCompanyProfile(
        @Header("Authorization") token: String,
        @Body body: SaveCompanyProfileRequest,
    ): Response<ApiResponse<CompanyProfileData>>

    @Multipart
    @POST("api/v1/utils/scan-visiting-card")
    suspend fun scanVisitingCard(
        @Header("Authorization") token: String,
        @Part cardImage: MultipartBody.Part,
    ): Response<ApiResponse<VisitingCardScanData>>

    @Multipart
    @POST("api/v1/article-master/upload")
    suspend fun uploadArticleMaster(
        @Header("Authorization") token: String,
        @Part file: MultipartBody.Part,
        @PartMap fields: Map<String, @JvmSuppressWildcards RequestBody>,
    ): Response<ArticleMasterUploadResponse>

    /**
     * A null category is left out of the URL, so the request lists every category.
     */
    @GET("api/v1/article-master/list")
    suspend fun getArticleMasterList(
        @Header("Authorization") token: String,
        @Query("category") category: String? = null,
    ): Response<ArticleMasterListResponse>

    @POST("api/v1/article-master/manual")
    suspend fun createArticleMasterManual(
        @Header("Authorization") token: String,
        @Body body: ArticleMasterManualCreateRequest,
    ): Response<ArticleMasterManualCreateResponse>

    /**
     * Parameter order puts the path id first. Retrofit binds by annotation, so only positional
     * callers depend on this order.
     */
    @GET("api/v1/article-master/{id}")
    suspend fun getArticleMaster(
        @Path("id") articleId: Long,
        @Header("Authorization") token: String,
    ): Response<ArticleMasterDetailResponse>

    @GET("api/v1/article-master/{id}/price-history")
    suspend fun getArticlePriceHistory(
        @Path("id") articleId: Long,
        @Header("Authorization") token: String,
    ): Response<ArticlePriceHistoryResponse>

    @GET("api/v1/article-master/{id}/price-seasons")
    suspend fun getArticlePriceSeasons(
        @Path("id") articleId: Long,
        @Header("Authorization") token: String,
    ): Response<ArticleSeasonPricesResponse>

    @GET("api/v1/order-fulfillment/pending-so")
    suspend fun getPendingSo(
        @Header("Authorization") token: String,
    ): Response<PendingSoResponse>

    /**
     * The file part names itself. fields become extra form parts, one per map key.
     */
    @Multipart
    @POST("api/v1/filled-orders/upload")
    suspend fun uploadFilledOrder(
        @Header("Authorization") token: String,
        @Part file: MultipartBody.Part,
        @PartMap fields: Map<String, @JvmSuppressWildcards RequestBody>,
    ): Response<FilledOrderUploadResponse>

    /**
     * season and category are each dropped from the URL when null, so either filter can be used
     * alone.
     */
    @GET("api/v1/filled-orders/list")
    suspend fun getFilledOrdersList(
        @Header("Authorization") token: String,
        @Query("season") season: String? = null,
        @Query("category") category: String? = null,
    ): Response<FilledOrdersListResponse>

    @GET("api/v1/filled-orders/season-overview")
    suspend fun getFilledOrdersSeasonOverview(
        @Header("Authorization") token: String,
    ): Response<SeasonOverviewResponse>

    @GET("api/v1/filled-orders/{id}")
    suspend fun getFilledOrderDetail(
        @Path("id") orderId: Long,
        @Header("Authorization") token: String,
    ): Response<FilledOrderDetailResponse>

    @DELETE("api/v1/filled-orders/{id}")
    suspend fun deleteFilledOrder(
        @Path("id") orderId: Long,
        @Header("Authorization") token: String,
    ): Response<SimpleStatusResponse>

    @POST("api/v1/filled-orders/delete-selected")
    suspend fun deleteSelectedFilledOrders(
        @Header("Authorization") token: String,
        @Body body: IdsRequest,
    ): Response<BulkDeleteResponse>

    /**
     * The reply is an untyped map and not an ApiResponse envelope, so callers must read keys by
     * name.
     */
    @POST("api/v1/filled-orders/confirm-qty-column")
    suspend fun confirmFilledOrderQtyColumn(
        @Header("Authorization") token: String,
        @Body body: ConfirmFoQtyColumnRequest,
    ): Response<Map<String, Any?>>

    @GET("api/v1/order-fulfillment/order-match/list")
    suspend fun getOrderMatchList(
        @Header("Authorization") token: String,
    ): Response<OrderMatchListResponse>

    /**
     * include has a default but authHeader after it does not, so a caller must either pass
     * include positionally or name the authHeader argument. A non-null default is always sent,
     * so this request always carries include_documents=0 unless told otherwise.
     */
    @GET("api/v1/order-fulfillment/order-match/{runId}")
    suspend fun getOrderMatchDetail(
        @Path("runId") runId: Long,
        @Query("include_documents") include: Int = 0,
        @Header("Authorization") authHeader: String,
    ): Response<OrderMatchDetailResponse>

    /**
     * This returns tracking metadata. The file itself comes from downloadOrderLifecycleFile.
     */
    @GET("api/v1/order-fulfillment/tracking/{trackingId}")
    suspend fun getOrderLifecycleTracking(
        @Path("trackingId") trackingId: Long,
        @Header("Authorization") token: String,
    ): Response<OrderLifecycleDetailResponse>

    @GET("api/v1/order-fulfillment/tracking/{trackingId}/file")
    @Streaming
    suspend fun downloadOrderLifecycleFile(
        @Path("trackingId") trackingId: Long,
        @Header("Authorization") token: String,
        @Query("kind") kind: String,
    ): Response<ResponseBody>

    /**
     * Same DELETE path as deleteOrderMatchRun. The two differ only in the query: this one always
     * sends so_number, and the other sends confirm_all or nothing.
     */
    @DELETE("api/v1/order-fulfillment/order-match/{runId}")
    suspend fun deleteOrderMatchSo(
        @Path("runId") runId: Long,
        @Query("so_number") soNumber: String,
        @Header("Authorization") token: String,
    ): Response<ApiResponse<Any>>

    /**
     * When confirm is null, Retrofit omits the query parameter and the request is a bare DELETE
     * on the run path.
     */
    @DELETE("api/v1/order-fulfillment/order-match/{runId}")
    suspend fun deleteOrderMatchRun(
        @Path("runId") runId: Long,
        @Header("Authorization") token: String,
        @Query("confirm_all") confirm: Int? = null,
    ): Response<ApiResponse<Any>>

    @DELETE("api/v1/order-fulfillment/tracking/{trackingId}")
    suspend fun deleteOrderTracking(
        @Path("trackingId") trackingId: Long,
        @Header("Authorization") token: String,
    ): Response<ApiResponse<Any>>

    @POST("api/v1/order-fulfillment/order-match/delete-selected")
    suspend fun deleteSelectedOrderMatchRuns(
        @Header("Authorization") token: String,
        @Body body: IdsRequest,
    ): Response<ApiResponse<BulkDeleteData>>

    @POST("api/v1/order-fulfillment/tracking/delete-selected")
    suspend fun deleteSelectedOrderTracking(
        @Header("Authorization") token: String,
        @Body body: IdsRequest,
    ): Response<ApiResponse<BulkDeleteData>>

    /**
     * Both filters are nullable and omitted when null. needs_attention is sent as an Int flag, not
     * a Boolean.
     */
    @GET("api/v1/order-fulfillment/auto-match-log")
    suspend fun getAutoMatchLog(
        @Header("Authorization") token: String,
        @Query("needs_attention") onlyUnmatched: Int? = null,
        @Query("limit") limit: Int? = null,
    ): Response<ApiResponse<AutoMatchLogList>>

    /**
     * Untyped map reply, like confirmFilledOrderQtyColumn.
     */
    @POST("api/v1/order-fulfillment/rfa/name")
    suspend fun nameRfa(
        @Header("Authorization") token: String,
        @Body body: RfaNameRequest,
    ): Response<Map<String, Any?>>

    @GET("api/v1/order-fulfillment/uploads")
    suspend fun getOrderFulfillmentUploads(
        @Header("Authorization") token: String,
    ): Response<OrderFulfillmentUploadsResponse>

    @POST("api/v1/order-fulfillment/payment-collection/entries")
    suspend fun createPaymentCollectionEntry(
        @Header("Authorization") token: String,
        @Body body: PaymentCollectionEntryRequest,
    ): Response<PaymentCollectionEntryResponse>

    /**
     * The reply type is the same one used by createPaymentCollectionEntry.
     */
    @DELETE("api/v1/order-fulfillment/payment-collection/entries/{entryId}")
    suspend fun deletePaymentCollectionEntry(
        @Header("Authorization") token: String,
        @Path("entryId") entryId: Long,
    ): Response<PaymentCollectionEntryResponse>

    /**
     * With a null distributorId the filter is omitted.
     */
    @GET("api/v1/order-fulfillment/payment-collection")
    suspend fun getPaymentCollection(
        @Header("Authorization") token: String,
        @Query("distributor_id") distributorId: Long? = null,
    ): Response<PaymentCollectionResponse>

    /**
     * One file part only, with no extra form fields, unlike uploadFilledOrder.
     */
    @Multipart
    @POST("api/v1/order-fulfillment/so-pack/analyze")
    suspend fun analyzeSoPack(
        @Header("Authorization") token: String,
        @Part file: MultipartBody.Part,
    ): Response<SoPackAnalyzeResponse>

    @POST("api/v1/order-fulfillment/so-pack/match-filled-order")
    suspend fun matchSoPackFilledOrder(
        @Header("Authorization") token: String,
        @Body body: SoPackFoMatchRequest,
    ): Response<SoPackFoMatchResponse>

    /**
     * Shares SoDirectAmSaveRequest with saveSoDirectAmMatch, so the same request object can be
     * previewed and then saved unchanged.
     */
    @POST("api/v1/order-fulfillment/so-pack/preview-article-master-match")
    suspend fun previewSoDirectAmMatch(
        @Header("Authorization") token: String,
        @Body body: SoDirectAmSaveRequest,
    ): Response<SoDirectAmPreviewResponse>

    @POST("api/v1/order-fulfillment/so-pack/save-article-master-only")
    suspend fun saveSoDirectAmMatch(
        @Header("Authorization") token: String,
        @Body body: SoDirectAmSaveRequest,
    ): Response<SoDirectAmSaveResponse>

    /**
     * Shares NoSheetPackRequest and NoSheetResponse with planSoNoSheet, so a planned pack can be
     * saved with the same object.
     */
    @POST("api/v1/order-fulfillment/so-pack/no-sheet/save")
    suspend fun saveSoNoSheet(
        @Header("Authorization") token: String,
        @Body body: NoSheetPackRequest,
    ): Response<NoSheetResponse>

    @POST("api/v1/order-fulfillment/so-pack/no-sheet/plan")
    suspend fun planSoNoSheet(
        @Header("Authorization") token: String,
        @Body body: NoSheetPackRequest,
    ): Response<NoSheetResponse>

    @POST("api/v1/order-fulfillment/so-pack/no-sheet/recheck/{runId}")
    suspend fun recheckSoNoSheet(
        @Header("Authorization") token: String,
        @Path("runId") runId: Long,
        @Body body: Map<String, String> = emptyMap(),
    ): Response<NoSheetResponse>

    // ── Personal To-Do Tracker ───────────────────────────────────────────────
    @GET("api/v1/personal-todos")
    suspend fun listPersonalTodos(
        @Header("Authorization") token: String,
        @Query("bucket") bucket: String? = null,
        @Query("status") status: String? = null,
        @Query("category") category: String? = null,
        @Query("q") q: String? = null,
    ): Response<ApiResponse<PersonalTodoListData>>

    /**
     * Create and update share PersonalTodoRequest.
     */
    @POST("api/v1/personal-todos")
    suspend fun createPersonalTodo(
        @Header("Authorization") token: String,
        @Body body: PersonalTodoRequest,
    ): Response<ApiResponse<PersonalTodo>>

    /**
     * PATCH with the full PersonalTodoRequest type. Which of its fields the server applies is not
     * fixed here.
     */
    @PATCH("api/v1/personal-todos/{id}")
    suspend fun updatePersonalTodo(
        @Header("Authorization") token: String,
        @Path("id") id: Long,
        @Body body: PersonalTodoRequest,
    ): Response<ApiResponse<PersonalTodo>>

    @DELETE("api/v1/personal-todos/{id}")
    suspend fun deletePersonalTodo(
        @Header("Authorization") token: String,
        @Path("id") id: Long,
    ): Response<ApiResponse<Any>>

    @POST("api/v1/personal-todos/{id}/done")
    suspend fun markPersonalTodoDone(
        @Header("Authorization") token: String,
        @Path("id") id: Long,
    ): Response<ApiResponse<PersonalTodo>>

    @POST("api/v1/personal-todos/{id}/hold")
    suspend fun markPersonalTodoHold(
        @Header("Authorization") token: String,
        @Path("id") id: Long,
    ): Response<ApiResponse<PersonalTodo>>

    @POST("api/v1/personal-todos/{id}/reopen")
    suspend fun reopenPersonalTodo(
        @Header("Authorization") token: String,
        @Path("id") id: Long,
    ): Response<ApiResponse<PersonalTodo>>

    @POST("api/v1/personal-todos/{id}/snooze")
    suspend fun snoozePersonalTodo(
        @Header("Authorization") token: String,
        @Path("id") id: Long,
        @Body body: Map<String, @JvmSuppressWildcards Any>,
    ): Response<ApiResponse<PersonalTodo>>

    /**
     * Counts only. Use listPersonalTodos for the items.
     */
    @GET("api/v1/personal-todos/summary")
    suspend fun getPersonalTodoSummary(
        @Header("Authorization") token: String,
    ): Response<ApiResponse<PersonalTodoSummary>>

    /**
     * Returns the same list shape as listPersonalTodos, so one renderer serves both.
     */
    @GET("api/v1/personal-todos/due-reminders")
    suspend fun getPersonalTodoDueReminders(
        @Header("Authorization") token: String,
    ): Response<ApiResponse<PersonalTodoListData>>

    // ── P.J.P. ────────────────────────────────────────────────────────────────
    @GET("api/v1/pjp/months")
    suspend fun listPjpMonths(
        @Header("Authorization") token: String,
    ): Response<ApiResponse<PjpMonthsListData>>

    /**
     * yearMonth is URL-encoded into the path. Its expected format is not fixed by this interface.
     */
    @GET("api/v1/pjp/months/{yearMonth}")
    suspend fun getPjpMonth(
        @Header("Authorization") token: String,
        @Path("yearMonth") yearMonth: String,
    ): Response<ApiResponse<PjpMonthData>>

    /**
     * Untyped map payload. The value wildcard is suppressed so Any stays Object.
     */
    @GET("api/v1/pjp/today")
    suspend fun getPjpToday(
        @Header("Authorization") token: String,
    ): Response<ApiResponse<Map<String, @JvmSuppressWildcards Any>>>

    @POST("api/v1/pjp/import/preview")
    @JvmSuppressWildcards
    @Multipart
    suspend fun previewPjpExcelImport(
        @Header("Authorization") token: String,
        @Part file: MultipartBody.Part,
    ): Response<ApiResponse<PjpImportPreviewData>>

    /**
     * The file is uploaded again rather than reusing an earlier preview, and the resulting month
     * comes back.
     */
    @POST("api/v1/pjp/import")
    @Multipart
    suspend fun importPjpExcel(
        @Header("Authorization") token: String,
        @Part file: MultipartBody.Part,
    ): Response<ApiResponse<PjpMonthData>>

    /**
     * PUT replaces the month with the days in PjpBulkUpsertRequest and returns the month.
     */
    @PUT("api/v1/pjp/months/{yearMonth}/bulk")
    suspend fun bulkUpsertPjpMonth(
        @Header("Authorization") token: String,
        @Path("yearMonth") yearMonth: String,
        @Body body: PjpBulkUpsertRequest,
    ): Response<ApiResponse<PjpMonthData>>

    /**
     * PUT on one date: repeating the call with the same planDate updates the same day. clearPjpDay
     * uses the same path.
     */
    @PUT("api/v1/pjp/days/{planDate}")
    suspend fun upsertPjpDay(
        @Header("Authorization") token: String,
        @Path("planDate") planDate: String,
        @Body body: PjpDayRequest,
    ): Response<ApiResponse<PjpDay>>

    @DELETE("api/v1/pjp/days/{planDate}")
    suspend fun clearPjpDay(
        @Header("Authorization") token: String,
        @Path("planDate") planDate: String,
    ): Response<ApiResponse<Map<String, @JvmSuppressWildcards Any>>>

    /**
     * A null weekOffset is left out of the URL. The offset is an Int, so it may be negative.
     */
    @GET("api/v1/pjp/week")
    suspend fun getPjpWeek(
        @Header("Authorization") token: String,
        @Query("week_offset") weekOffset: Int? = null,
    ): Response<ApiResponse<PjpWeekData>>

    /**
     * Same endpoint as downloadStatementOfAccountExcel. Only the format query differs, and here
     * the reply is parsed as JSON into StatementOfAccountResponse. Each call uploads the ledger
     * file again.
     */
    @Multipart
    @POST("api/v1/statement-of-account/from-ledger")
    suspend fun previewStatementOfAccount(
        @Header("Authorization") token: String,
        @Part file: MultipartBody.Part,
        @Query("format") format: String = "json",
    ): Response<StatementOfAccountResponse>

    @Streaming
    @Multipart
    @POST("api/v1/statement-of-account/from-ledger")
    suspend fun downloadStatementOfAccountExcel(
        @Header("Authorization") token: String,
        @Part file: MultipartBody.Part,
        @Query("format") format: String = "xlsx",
    ): Response<ResponseBody>

    // ── DSR market ────────────────────────────────────────────────────────────
    @GET("api/v1/dsr-market/competitor-brands")
    suspend fun listDsrCompetitorBrands(
        @Header("Authorization") token: String,
    ): Response<DsrCompetitorBrandsResponse>

    @POST("api/v1/dsr-market/competitor-brands")
    suspend fun addDsrCompetitorBrand(
        @Header("Authorization") token: String,
        @Body body: DsrCompetitorBrandRequest,
    ): Response<DsrCompetitorBrandsResponse>

    @GET("api/v1/dsr-market/main-categories")
    suspend fun listDsrMainCategories(
        @Header("Authorization") token: String,
    ): Response<DsrMainCategoriesResponse>

    @POST("api/v1/dsr-market/main-categories")
    suspend fun addDsrMainCategory(
        @Header("Authorization") token: String,
        @Body body: DsrMainCategoryRequest,
    ): Response<DsrMainCategoriesResponse>

    @GET("api/v1/dsr-market/visit-issues")
    suspend fun listDsrVisitIssues(
        @Header("Authorization") token: String,
    ): Response<DsrVisitIssuesResponse>

    @POST("api/v1/dsr-market/visit-issues")
    suspend fun addDsrVisitIssue(
        @Header("Authorization") token: String,
        @Body body: DsrVisitIssueRequest,
    ): Response<DsrVisitIssuesResponse>

    @GET("api/v1/dsr-market/placement-categories")
    suspend fun listDsrPlacementCategories(
        @Header("Authorization") token: String,
    ): Response<DsrPlacementCategoriesResponse>

    @POST("api/v1/dsr-market/placement-categories")
    suspend fun addDsrPlacementCategory(
        @Header("Authorization") token: String,
        @Body body: DsrPlacementCategoryRequest,
    ): Response<DsrPlacementCategoriesResponse>

    @GET("api/v1/dsr-market/low-stock-reasons")
    suspend fun listDsrLowStockReasons(
        @Header("Authorization") token: String,
    ): Response<DsrLowStockReasonsResponse>

    @POST("api/v1/dsr-market/low-stock-reasons")
    suspend fun addDsrLowStockReason(
        @Header("Authorization") token: String,
        @Body body: DsrLowStockReasonRequest,
    ): Response<DsrLowStockReasonsResponse>

    /**
     * from, to and date are each optional and dropped when null. The interface allows a range and
     * a single date to be sent together.
     */
    @GET("api/v1/dsr-market/visits")
    suspend fun listDsrMarketVisits(
        @Header("Authorization") token: String,
        @Query("from") from: String? = null,
        @Query("to") to: String? = null,
        @Query("date") date: String? = null,
    ): Response<DsrMarketVisitListResponse>

    @POST("api/v1/dsr-market/visits")
    suspend fun createDsrMarketVisit(
        @Header("Authorization") token: String,
        @Body body: DsrMarketVisitRequest,
    ): Response<ApiResponse<DsrMarketVisit>>

    /**
     * skip_duplicates and auto_day_close are named text parts. The caller must build each one as a
     * RequestBody.
     */
    @Multipart
    @POST("api/v1/dsr-market/import")
    suspend fun importDsrMarketExcel(
        @Header("Authorization") token: String,
        @Part file: MultipartBody.Part,
        @Part("skip_duplicates") skipDuplicates: RequestBody,
        @Part("auto_day_close") autoDayClose: RequestBody,
    ): Response<ApiResponse<DsrImportResult>>

    /**
     * from and to are required. include_owner is non-null, so it is always sent, as "false" by
     * default.
     */
    @Streaming
    @GET("api/v1/dsr-market/export")
    suspend fun exportDsrMarketExcel(
        @Header("Authorization") token: String,
        @Query("from") from: String,
        @Query("to") to: String,
        @Query("include_owner") includeOwner: Boolean = false,
    ): Response<ResponseBody>

    /**
     * Shares DsrMarketVisitListResponse with listDsrMarketVisits.
     */
    @GET("api/v1/dsr-market/drafts")
    suspend fun listDsrDrafts(
        @Header("Authorization") token: String,
        @Query("date") date: String? = null,
    ): Response<DsrMarketVisitListResponse>

    /**
     * The reply is untyped: Map<String, Any> inside the envelope.
     */
    @POST("api/v1/dsr-market/drafts/{visitId}/resolve")
    suspend fun resolveDsrDraft(
        @Header("Authorization") token: String,
        @Path("visitId") visitId: Long,
        @Body body: DsrDraftResolveRequest,
    ): Response<ApiResponse<Map<String, Any?>>>

    /**
     * Free-form body map, with the value wildcard suppressed for Retrofit.
     */
    @POST("api/v1/dsr-market/party-match")
    suspend fun dsrPartyMatch(
        @Header("Authorization") token: String,
        @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): Response<ApiResponse<DsrPartyMatchData>>

    @GET("api/v1/dsr-market/open-days")
    suspend fun getDsrOpenDays(
        @Header("Authorization") token: String,
        @Query("date") date: String? = null,
    ): Response<ApiResponse<DsrOpenDaysData>>

    /**
     * Returns DsrOpenDaysData, the same type getDsrOpenDays gives, so the open-days view can
     * refresh from this reply.
     */
    @POST("api/v1/dsr-market/day-close")
    suspend fun dsrDayClose(
        @Header("Authorization") token: String,
        @Body body: DsrDayCloseRequest,
    ): Response<ApiResponse<DsrOpenDaysData>>

    @GET("api/v1/dsr-market/report-tree")
    suspend fun getDsrReportTree(
        @Header("Authorization") token: String,
    ): Response<DsrReportTreeResponse>

    /**
     * PATCH with the same DsrMarketVisitRequest used to create a visit.
     */
    @PATCH("api/v1/dsr-market/visits/{visitId}")
    suspend fun updateDsrMarketVisit(
        @Header("Authorization") token: String,
        @Path("visitId") visitId: Long,
        @Body body: DsrMarketVisitRequest,
    ): Response<ApiResponse<DsrMarketVisit>>

    @DELETE("api/v1/dsr-market/visits/{visitId}")
    suspend fun deleteDsrMarketVisit(
        @Header("Authorization") token: String,
        @Path("visitId") visitId: Long,
    ): Response<ApiResponse<Any>>

    /**
     * A null query is omitted, so all approach distributors are listed.
     */
    @GET("api/v1/dsr-market/approach-distributors")
    suspend fun listApproachDistributors(
        @Header("Authorization") token: String,
        @Query("q") query: String? = null,
    ): Response<ApproachDistributorListResponse>

    @POST("api/v1/dsr-market/approach-distributors")
    suspend fun createApproachDistributor(
        @Header("Authorization") token: String,
        @Body body: ApproachDistributorRequest,
    ): Response<ApiResponse<ApproachDistributor>>

    @PUT("api/v1/dsr-market/approach-distributors/{id}")
    suspend fun updateApproachDistributor(
        @Header("Authorization") token: String,
        @Path("id") id: Long,
        @Body body: ApproachDistributorRequest,
    ): Response<ApiResponse<ApproachDistributor>>

    /**
     * Adding a note returns the whole updated ApproachDistributor.
     */
    @POST("api/v1/dsr-market/approach-distributors/{id}/notes")
    suspend fun addApproachDistributorNote(
        @Header("Authorization") token: String,
        @Path("id") id: Long,
        @Body body: ApproachDistributorNoteRequest,
    ): Response<ApiResponse<ApproachDistributor>>

    @DELETE("api/v1/dsr-market/approach-distributors/{id}")
    suspend fun deleteApproachDistributor(
        @Header("Authorization") token: String,
        @Path("id") id: Long,
    ): Response<ApiResponse<Any>>

    /**
     * POST with no body. The reply is an untyped map.
     */
    @POST("api/v1/dsr-market/approach-distributors/{id}/confirm")
    suspend fun confirmApproachDistributor(
        @Header("Authorization") token: String,
        @Path("id") id: Long,
    ): Response<ApiResponse<Map<String, @JvmSuppressWildcards Any?>>>

    // ── Call List ─────────────────────────────────────────────────────────────
    @GET("api/v1/call-lists")
    suspend fun listCallListBatches(
        @Header("Authorization") token: String,
    ): Response<ApiResponse<List<CallListBatch>>>

    /**
     * title goes as a named text part next to the file.
     */
    @Multipart
    @POST("api/v1/call-lists/upload")
    suspend fun uploadCallList(
        @Header("Authorization") token: String,
        @Part file: MultipartBody.Part,
        @Part("title") title: RequestBody?,
    ): Response<ApiResponse<CallListBatch>>

    @GET("api/v1/call-lists/brands")
    suspend fun listCallListBrands(
        @Header("Authorization") token: String,
    ): Response<ApiResponse<List<String>>>

    /**
     * Body keys are free-form. The reply is the full brand list after the add.
     */
    @POST("api/v1/call-lists/brands")
    suspend fun addCallListBrand(
        @Header("Authorization") token: String,
        @Body body: Map<String, @JvmSuppressWildcards Any>,
    ): Response<ApiResponse<List<String>>>

    @GET("api/v1/call-lists/deals")
    suspend fun listCallListDeals(
        @Header("Authorization") token: String,
    ): Response<ApiResponse<List<String>>>

    /**
     * The same pattern as addCallListBrand: a map body, with the full deal list returned.
     */
    @POST("api/v1/call-lists/deals")
    suspend fun addCallListDeal(
        @Header("Authorization") token: String,
        @Body body: Map<String, @JvmSuppressWildcards Any>,
    ): Response<ApiResponse<List<String>>>

    /**
     * batchId is a Long, so literal siblings such as call-lists/brands, call-lists/deals and
     * call-lists/daily-retailers can never be bound to this method.
     */
    @GET("api/v1/call-lists/{batchId}")
    suspend fun getCallListBatch(
        @Header("Authorization") token: String,
        @Path("batchId") batchId: Long,
    ): Response<ApiResponse<CallListBatch>>

    /**
     * Every filter and the limit/offset pair are nullable and dropped from the URL when null.
     * Which page size applies when limit is absent is not set here.
     */
    @GET("api/v1/call-lists/{batchId}/rows")
    suspend fun listCallListRows(
        @Header("Authorization") token: String,
        @Path("batchId") batchId: Long,
        @Query("state") state: String? = null,
        @Query("city") city: String? = null,
        @Query("district") district: String? = null,
        @Query("status") status: String? = null,
        @Query("q") q: String? = null,
        @Query("limit") limit: Int? = null,
        @Query("offset") offset: Int? = null,
    ): Response<ApiResponse<CallListRowsPage>>

    /**
     * PATCH on a single row, keyed by row id and not by batch.
     */
    @PATCH("api/v1/call-lists/rows/{rowId}")
    suspend fun updateCallListRow(
        @Header("Authorization") token: String,
        @Path("rowId") rowId: Long,
        @Body body: CallListRowUpdateRequest,
    ): Response<ApiResponse<CallListRow>>

    /**
     * Streaming export. The caller must consume and close the body.
     */
    @Streaming
    @GET("api/v1/call-lists/{batchId}/export")
    suspend fun exportCallList(
        @Header("Authorization") token: String,
        @Path("batchId") batchId: Long,
    ): Response<okhttp3.ResponseBody>

    @DELETE("api/v1/call-lists/{batchId}")
    suspend fun deleteCallListBatch(
        @Header("Authorization") token: String,
        @Path("batchId") batchId: Long,
    ): Response<ApiResponse<Map<String, @JvmSuppressWildcards Any>>>

    // ── Daily Call List (Retailers) ───────────────────────────────────────────
    @GET("api/v1/call-lists/daily-retailers")
    suspend fun getDailyRetailerQueue(
        @Header("Authorization") token: String,
    ): Response<ApiResponse<DailyRetailerQueueData>>

    /**
     * PUT stores the answers for one queue item and returns that item.
     */
    @PUT("api/v1/call-lists/daily-retailers/{id}/answers")
    suspend fun saveDailyRetailerAnswers(
        @Header("Authorization") token: String,
        @Path("id") id: Long,
        @Body body: DailyRetailerAnswersRequest,
    ): Response<ApiResponse<DailyRetailerCallItem>>

    /**
     * Unlike saveDailyRetailerAnswers, this returns the whole queue.
     */
    @POST("api/v1/call-lists/daily-retailers/{id}/status")
    suspend fun setDailyRetailerStatus(
        @Header("Authorization") token: String,
        @Path("id") id: Long,
        @Body body: DailyRetailerStatusRequest,
    ): Response<ApiResponse<DailyRetailerQueueData>>

    /**
     * The body is Map<String, String>. String is final, so no wildcard suppression is needed.
     */
    @POST("api/v1/call-lists/daily-retailers/questions")
    suspend fun addDailyCallQuestion(
        @Header("Authorization") token: String,
        @Body body: Map<String, String>,
    ): Response<ApiResponse<Map<String, @JvmSuppressWildcards Any>>>

    @DELETE("api/v1/call-lists/daily-retailers/questions/{id}")
    suspend fun deleteDailyCallQuestion(
        @Header("Authorization") token: String,
        @Path("id") id: Long,
    ): Response<ApiResponse<Map<String, @JvmSuppressWildcards Any>>>

    @GET("api/v1/call-lists/daily-retailers/archive")
    suspend fun getDailyCallArchive(
        @Header("Authorization") token: String,
    ): Response<ApiResponse<DailyCallArchiveTree>>

    /**
     * date is URL-encoded into the path.
     */
    @GET("api/v1/call-lists/daily-retailers/archive/{date}")
    suspend fun getDailyCallArchiveDay(
        @Header("Authorization") token: String,
        @Path("date") date: String,
    ): Response<ApiResponse<DailyCallArchiveDayData>>

    // ── Distributor Payments ──────────────────────────────────────────────────
    @GET("api/v1/distributor-payments/status")
    suspend fun getDistributorPaymentStatus(
        @Header("Authorization") token: String,
    ): Response<DistributorPaymentStatusResponse>

    /**
     * Each deposit call, including the cd and tds settings, returns
     * DistributorPaymentDepositResponse.
     */
    @POST("api/v1/distributor-payments/deposits")
    suspend fun addDistributorPaymentDeposit(
        @Header("Authorization") token: String,
        @Body body: DistributorPaymentDepositRequest,
    ): Response<DistributorPaymentDepositResponse>

    @PUT("api/v1/distributor-payments/deposits/{depositId}")
    suspend fun updateDistributorPaymentDeposit(
        @Header("Authorization") token: String,
        @Path("depositId") depositId: Long,
        @Body body: UpdateDistributorPaymentDepositRequest,
    ): Response<DistributorPaymentDepositResponse>

    @DELETE("api/v1/distributor-payments/deposits/{depositId}")
    suspend fun deleteDistributorPaymentDeposit(
        @Header("Authorization") token: String,
        @Path("depositId") depositId: Long,
    ): Response<DistributorPaymentDepositResponse>

    /**
     * POST, so the distributor is identified inside SetDistributorCdRateRequest and not in the
     * path.
     */
    @POST("api/v1/distributor-payments/cd")
    suspend fun setDistributorCdRate(
        @Header("Authorization") token: String,
        @Body body: SetDistributorCdRateRequest,
    ): Response<DistributorPaymentDepositResponse>

    @POST("api/v1/distributor-payments/tds")
    suspend fun setDistributorTdsApplicable(
        @Header("Authorization") token: String,
        @Body body: SetDistributorTdsRequest,
    ): Response<DistributorPaymentDepositResponse>

    // ── Distributor Secondary Sales ──────────────────────────────────────────
    @GET("api/v1/distributor-secondary-sales/status")
    suspend fun getDistributorSecondarySales(
        @Header("Authorization") token: String,
    ): Response<DistributorSecondarySalesResponse>

    /**
     * POST acts as upsert here. The entry to change is identified by the request body.
     */
    @POST("api/v1/distributor-secondary-sales/entries")
    suspend fun upsertDistributorSecondarySale(
        @Header("Authorization") token: String,
        @Body body: DistributorSecondarySalesUpsertRequest,
    ): Response<DistributorSecondarySalesUpsertResponse>

    @DELETE("api/v1/distributor-secondary-sales/entries/{entryId}")
    suspend fun deleteDistributorSecondarySale(
        @Header("Authorization") token: String,
        @Path("entryId") entryId: Long,
    ): Response<DistributorSecondarySalesUpsertResponse>

    // ── Distributor Grievances ───────────────────────────────────────────────
    @GET("api/v1/distributor-grievances")
    suspend fun getGrievances(
        @Header("Authorization") token: String,
    ): Response<GrievanceListResponse>

    @GET("api/v1/distributor-grievances/distributors")
    suspend fun getGrievanceDistributors(
        @Header("Authorization") token: String,
    ): Response<GrievanceDistributorsResponse>

    @POST("api/v1/distributor-grievances")
    suspend fun createGrievance(
        @Header("Authorization") token: String,
        @Body body: CreateGrievanceRequest,
    ): Response<GrievanceResponse>

    /**
     * The follow-up is posted under the grievance id in the path.
     */
    @POST("api/v1/distributor-grievances/{grievanceId}/follow-up")
    suspend fun addGrievanceFollowUp(
        @Header("Authorization") token: String,
        @Path("grievanceId") grievanceId: Long,
        @Body body: GrievanceFollowUpRequest,
    ): Response<GrievanceFollowUpResponse>

    /**
     * POST carrying ResolveGrievanceRequest. The reply is the whole grievance.
     */
    @POST("api/v1/distributor-grievances/{grievanceId}/resolve")
    suspend fun resolveGrievance(
        @Header("Authorization") token: String,
        @Path("grievanceId") grievanceId: Long,
        @Body body: ResolveGrievanceRequest,
    ): Response<GrievanceResponse>

    // ── Parties + masters (distributors / retailers) ─────────────────────────
    @GET("api/v1/parties/distributors")
    suspend fun getDistributors(
        @Header("Authorization") token: String,
        @Query("limit") limit: Int = 500,
        @Query("page") page: Int = 1,
    ): Response<ApiResponse<PaginatedResults<DistributorParty>>>

    @GET("api/v1/parties/retailers")
    suspend fun getRetailers(
        @Header("Authorization") token: String,
        @Query("limit") limit: Int = 500,
        @Query("page") page: Int = 1,
    ): Response<ApiResponse<PaginatedResults<DistributorParty>>>

    @GET("api/v1/masters/distributors")
    suspend fun getMasterDistributors(
        @Header("Authorization") token: String,
        @Query("limit") limit: Int = 500,
        @Query("offset") offset: Int = 0,
        @Query("since") since: String? = null,
    ): Response<ApiResponse<List<DistributorParty>>>

    @GET("api/v1/masters/distributors/{id}")
    suspend fun getMasterDistributor(
        @Header("Authorization") token: String,
        @Path("id") id: Long,
    ): Response<ApiResponse<DistributorParty>>

    @POST("api/v1/masters/distributors")
    suspend fun createMasterDistributor(
        @Header("Authorization") token: String,
        @Body body: CreateDistributorRequest,
    ): Response<ApiResponse<DistributorParty>>

    /**
     * PUT reuses CreateDistributorRequest, so the same form model serves create and edit.
     */
    @PUT("api/v1/masters/distributors/{id}")
    suspend fun updateMasterDistributor(
        @Header("Authorization") token: String,
        @Path("id") id: Long,
        @Body body: CreateDistributorRequest,
    ): Response<ApiResponse<DistributorParty>>

    /**
     * Single delete by path id. The result is untyped.
     */
    @DELETE("api/v1/masters/distributors/{id}")
    suspend fun deleteMasterDistributor(
        @Header("Authorization") token: String,
        @Path("id") id: Long,
    ): Response<ApiResponse<Any>>

    /**
     * A multipart file only. The counts come back in MastersBulkUploadData.
     */
    @Multipart
    @POST("api/v1/masters/distributors/bulk-upload")
    suspend fun bulkUploadDistributors(
        @Header("Authorization") token: String,
        @Part file: MultipartBody.Part,
    ): Response<ApiResponse<MastersBulkUploadData>>

    /**
     * format is non-null and always sent, as "xlsx" by default. Streaming, so the caller closes
     * the body.
     */
    @Streaming
    @GET("api/v1/masters/distributors/export")
    suspend fun exportMasterDistributors(
        @Header("Authorization") token: String,
        @Query("format") format: String = "xlsx",
    ): Response<ResponseBody>

    /**
     * Same offset paging as getMasterDistributors: limit and offset are always sent, and since
     * only when non-null.
     */
    @GET("api/v1/masters/retailers")
    suspend fun getMasterRetailers(
        @Header("Authorization") token: String,
        @Query("limit") limit: Int = 500,
        @Query("offset") offset: Int = 0,
        @Query("since") since: String? = null,
    ): Response<ApiResponse<List<DistributorParty>>>

    @POST("api/v1/masters/retailers")
    suspend fun createMasterRetailer(
        @Header("Authorization") token: String,
        @Body body: CreateRetailerRequest,
    ): Response<ApiResponse<DistributorParty>>

    /**
     * PUT reuses CreateRetailerRequest, as with distributors.
     */
    @PUT("api/v1/masters/retailers/{id}")
    suspend fun updateMasterRetailer(
        @Header("Authorization") token: String,
        @Path("id") id: Long,
        @Body body: CreateRetailerRequest,
    ): Response<ApiResponse<DistributorParty>>

    @DELETE("api/v1/masters/retailers/{id}")
    suspend fun deleteMasterRetailer(
        @Header("Authorization") token: String,
        @Path("id") id: Long,
    ): Response<ApiResponse<Any>>

    @Multipart
    @POST("api/v1/masters/retailers/bulk-upload")
    suspend fun bulkUploadRetailers(
        @Header("Authorization") token: String,
        @Part file: MultipartBody.Part,
    ): Response<ApiResponse<MastersBulkUploadData>>

    /**
     * format is always sent. distributor_id narrows the export and is omitted when null.
     */
    @Streaming
    @GET("api/v1/masters/retailers/export")
    suspend fun exportMasterRetailers(
        @Header("Authorization") token: String,
        @Query("format") format: String = "xlsx",
        @Query("distributor_id") distributorId: Long? = null,
    ): Response<ResponseBody>

    /**
     * Same reply type as hopGstinLookup, but under masters/.
     */
    @GET("api/v1/masters/gstin-lookup")
    suspend fun mastersGstinLookup(
        @Header("Authorization") token: String,
        @Query("gstin") gstin: String,
    ): Response<ApiResponse<HopGstinLookup>>

    @GET("api/v1/masters/party-sync")
    suspend fun getPartyMasterSync(
        @Header("Authorization") token: String,
    ): Response<ApiResponse<PartyMasterSyncData>>

    // ── Team (live location) ────────────────────────────────────────────────
    @POST("api/v1/team/duty/start")
    suspend fun startTeamDuty(
        @Header("Authorization") token: String,
        @Body body: TeamDutyLocationRequest,
    ): Response<ApiResponse<TeamDutyStatus>>

    /**
     * End takes the same location body as start.
     */
    @POST("api/v1/team/duty/end")
    suspend fun endTeamDuty(
        @Header("Authorization") token: String,
        @Body body: TeamDutyLocationRequest,
    ): Response<ApiResponse<TeamDutyStatus>>

    @GET("api/v1/team/duty")
    suspend fun getTeamDuty(
        @Header("Authorization") token: String,
    ): Response<ApiResponse<TeamDutyStatus>>

    @GET("api/v1/team/live")
    suspend fun getTeamLive(
        @Header("Authorization") token: String,
    ): Response<ApiResponse<TeamLiveData>>

    // ── Google Drive vault ────────────────────────────────────────────────────
    @GET("api/v1/storage/account")
    suspend fun getStorageAccount(
        @Header("Authorization") token: String,
    ): Response<ApiResponse<StorageAccountInfo>>

    /**
     * POST with no body. StorageConnectData is also what connectMailSync returns.
     */
    @POST("api/v1/storage/connect")
    suspend fun connectGoogleDrive(
        @Header("Authorization") token: String,
    ): Response<ApiResponse<StorageConnectData>>

    @POST("api/v1/storage/disconnect")
    suspend fun disconnectGoogleDrive(
        @Header("Authorization") token: String,
    ): Response<ApiResponse<Map<String, String>>>

    @POST("api/v1/storage/sync")
    suspend fun syncStorageFiles(
        @Header("Authorization") token: String,
    ): Response<ApiResponse<StorageSyncResult>>

    @GET("api/v1/storage/files")
    suspend fun getStorageFiles(
        @Header("Authorization") token: String,
    ): Response<ApiResponse<StorageFilesList>>

    /**
     * fileId is a String, URL-encoded into the path. Streaming, so the caller closes the body.
     */
    @Streaming
    @GET("api/v1/storage/files/{fileId}/download")
    suspend fun downloadStorageFile(
        @Header("Authorization") token: String,
        @Path("fileId") fileId: String,
    ): Response<ResponseBody>

    @GET("api/v1/storage/files/{fileId}/preview")
    suspend fun getStorageFilePreview(
        @Header("Authorization") token: String,
        @Path("fileId") fileId: String,
    ): Response<ApiResponse<StorageSpreadsheetPreview>>

    /**
     * folder is a named text part next to the file.
     */
    @Multipart
    @POST("api/v1/storage/files/upload")
    suspend fun uploadStorageFile(
        @Header("Authorization") token: String,
        @Part file: MultipartBody.Part,
        @Part("folder") folder: RequestBody,
    ): Response<ApiResponse<StorageUploadResult>>

    // ── Target & achievement ──────────────────────────────────────────────────
    @GET("api/v1/target-achievement/fy-overview")
    suspend fun getFyOverview(
        @Header("Authorization") token: String,
    ): Response<FyOverviewResponse>

    @GET("api/v1/target-achievement/manual-categories")
    suspend fun getTaManualCategories(
        @Header("Authorization") token: String,
    ): Response<ApiResponse<TaManualCategoryCatalogData>>

    @POST("api/v1/target-achievement/manual-categories")
    suspend fun addTaManualCategory(
        @Header("Authorization") token: String,
        @Body body: TaAddManualCategoryRequest,
    ): Response<ApiResponse<TaManualCategoryCatalogData>>

    /**
     * The category is chosen by the name query, not by a path id. Retrofit URL-encodes the value.
     */
    @DELETE("api/v1/target-achievement/manual-categories")
    suspend fun deleteTaManualCategory(
        @Header("Authorization") token: String,
        @Query("name") name: String,
    ): Response<ApiResponse<TaManualCategoryCatalogData>>

    @GET("api/v1/target-achievement/years")
    suspend fun getTaYears(
        @Header("Authorization") token: String,
    ): Response<TaYearsResponse>

    @POST("api/v1/target-achievement/years")
    suspend fun createTaYear(
        @Header("Authorization") token: String,
        @Body body: TaCreateYearRequest,
    ): Response<ApiResponse<TaCreateYearData>>

    /**
     * PUT on a single year id.
     */
    @PUT("api/v1/target-achievement/years/{yearId}")
    suspend fun updateTaYearTarget(
        @Header("Authorization") token: String,
        @Path("yearId") yearId: Long,
        @Body body: TaUpdateYearTargetRequest,
    ): Response<ApiResponse<TaUpdateYearTargetData>>

    @GET("api/v1/target-achievement/years/{yearId}/breakup")
    suspend fun getTaBreakup(
        @Header("Authorization") token: String,
        @Path("yearId") yearId: Long,
    ): Response<TaBreakupResponse>

    @GET("api/v1/target-achievement/years/{yearId}/achievement-channels")
    suspend fun getTaAchievementChannels(
        @Header("Authorization") token: String,
        @Path("yearId") yearId: Long,
    ): Response<ApiResponse<TaAchievementChannels>>

    /**
     * Sent as POST. The body has the same TaAchievementChannels type that getTaAchievementChannels
     * returns, so a fetched value can be edited and sent back whole.
     */
    @POST("api/v1/target-achievement/years/{yearId}/achievement-channels")
    suspend fun putTaAchievementChannels(
        @Header("Authorization") token: String,
        @Path("yearId") yearId: Long,
        @Body body: TaAchievementChannels,
    ): Response<ApiResponse<TaAchievementChannels>>

    @GET("api/v1/target-achievement/years/{yearId}/others-lines")
    suspend fun getTaOthersLines(
        @Header("Authorization") token: String,
        @Path("yearId") yearId: Long,
    ): Response<TaOthersLinesResponse>

    /**
     * PUT with the full others-lines payload. The saved lines come back.
     */
    @PUT("api/v1/target-achievement/years/{yearId}/others-lines")
    suspend fun saveTaOthersLines(
        @Header("Authorization") token: String,
        @Path("yearId") yearId: Long,
        @Body body: TaOthersLinesSaveRequest,
    ): Response<TaOthersLinesResponse>

    @POST("api/v1/target-achievement/years/{yearId}/manual-fy-achievement")
    suspend fun saveTaManualFyAchievement(
        @Header("Authorization") token: String,
        @Path("yearId") yearId: Long,
        @Body body: TaManualFyAchievementRequest,
    ): Response<ApiResponse<Map<String, @JvmSuppressWildcards Any?>>>

    /**
     * Deletes the year. clearTaAchievement shares this path prefix and ends in /achievement.
     */
    @DELETE("api/v1/target-achievement/years/{yearId}")
    suspend fun deleteTaYear(
        @Header("Authorization") token: String,
        @Path("yearId") yearId: Long,
    ): Response<ApiResponse<Map<String, @JvmSuppressWildcards Any?>>>

    @DELETE("api/v1/target-achievement/years/{yearId}/achievement")
    suspend fun clearTaAchievement(
        @Header("Authorization") token: String,
        @Path("yearId") yearId: Long,
    ): Response<ApiResponse<Map<String, @JvmSuppressWildcards Any?>>>

    /**
     * year_month is required and sent as a query string.
     */
    @GET("api/v1/target-achievement/monthly")
    suspend fun getTaMonthly(
        @Header("Authorization") token: String,
        @Query("year_month") yearMonth: String,
    ): Response<TaMonthlyResponse>

    @POST("api/v1/target-achievement/monthly")
    suspend fun saveTaMonthly(
        @Header("Authorization") token: String,
        @Body body: TaMonthlySaveRequest,
    ): Response<ApiResponse<TaMonthlySaveData>>

    /**
     * The year id goes in the path and the sales Excel as a multipart file.
     */
    @Multipart
    @POST("api/v1/target-achievement/years/{yearId}/upload-sales-excel")
    suspend fun uploadTaSalesExcel(
        @Header("Authorization") token: String,
        @Path("yearId") yearId: Long,
        @Part file: MultipartBody.Part,
    ): Response<ApiResponse<TaSalesExcelUploadData>>

    @GET("api/v1/target-achievement/years/{yearId}/distributor-targets")
    suspend fun getTaDistributorTargets(
        @Header("Authorization") token: String,
        @Path("yearId") yearId: Long,
    ): Response<TaDistributorTargetsResponse>

    @POST("api/v1/target-achievement/years/{yearId}/distributor-target")
    suspend fun saveTaDistributorTarget(
        @Header("Authorization") token: String,
        @Path("yearId") yearId: Long,
        @Body body: TaDistributorTargetSaveRequest,
    ): Response<ApiResponse<TaDistributorTargetSaveData>>

    /**
     * The distributor is picked by the distributor_name query, not by id, so the name must match
     * exactly as stored.
     */
    @DELETE("api/v1/target-achievement/years/{yearId}/distributor-target")
    suspend fun deleteTaDistributorTarget(
        @Header("Authorization") token: String,
        @Path("yearId") yearId: Long,
        @Query("distributor_name") distributorName: String,
    ): Response<ApiResponse<TaDistributorTargetSaveData>>

    /**
     * Posts a JSON body, not a multipart file, even though the path ends in /upload.
     * uploadTaSalesExcel is the multipart variant.
     */
    @POST("api/v1/target-achievement/years/{yearId}/upload")
    suspend fun saveTaManualDistAchievement(
        @Header("Authorization") token: String,
        @Path("yearId") yearId: Long,
        @Body body: TaManualDistAchievementRequest,
    ): Response<ApiResponse<Map<String, @JvmSuppressWildcards Any?>>>

    // ── Mail sync ─────────────────────────────────────────────────────────────
    @GET("api/v1/mail-sync/status")
    suspend fun getMailSyncStatus(
        @Header("Authorization") token: String,
    ): Response<ApiResponse<MailSyncStatus>>

    @POST("api/v1/mail-sync/connect")
    suspend fun connectMailSync(
        @Header("Authorization") token: String,
    ): Response<ApiResponse<StorageConnectData>>

    @POST("api/v1/mail-sync/disconnect")
    suspend fun disconnectMailSync(
        @Header("Authorization") token: String,
    ): Response<ApiResponse<Map<String, String>>>

    /**
     * reset is non-null and always sent, as "false" by default.
     */
    @POST("api/v1/mail-sync/poll")
    suspend fun pollMailSync(
        @Header("Authorization") token: String,
        @Query("reset") reset: Boolean = false,
    ): Response<ApiResponse<MailSyncPollResult>>

    @GET("api/v1/mail-sync/log")
    suspend fun getMailSyncLog(
        @Header("Authorization") token: String,
    ): Response<ApiResponse<MailSyncLogList>>

    @GET("api/v1/mail-sync/pending")
    suspend fun getMailSyncPending(
        @Header("Authorization") token: String,
    ): Response<ApiResponse<MailSyncPendingList>>

    /**
     * The body is Map<String, Long>. Long is final, so no wildcard suppression is needed.
     */
    @POST("api/v1/mail-sync/pending/{id}/confirm")
    suspend fun confirmMailSyncPending(
        @Header("Authorization") token: String,
        @Path("id") id: Long,
        @Body body: Map<String, Long>,
    ): Response<ApiResponse<Map<String, String>>>

    @POST("api/v1/mail-sync/pending/{id}/reject")
    suspend fun rejectMailSyncPending(
        @Header("Authorization") token: String,
        @Path("id") id: Long,
    ): Response<ApiResponse<Map<String, String>>>

    // ── Billing ───────────────────────────────────────────────────────────────
    @GET("api/v1/billing/config")
    suspend fun getBillingConfig(
        @Header("Authorization") token: String,
    ): Response<ApiResponse<BillingConfigStatus>>

    @GET("api/v1/billing/products")
    suspend fun getBillingProducts(
        @Header("Authorization") token: String,
    ): Response<ApiResponse<BillingProductsData>>

    // ── Executive layer ───────────────────────────────────────────────────────
    @GET("api/v1/executive/distributor-zone")
    suspend fun getDistributorZone(
        @Header("Authorization") token: String,
        @Query("year_id") yearId: Long? = null,
    ): Response<DistributorZoneResponse>

    @GET("api/v1/executive/home")
    suspend fun getExecutiveHome(
        @Header("Authorization") token: String,
    ): Response<ApiResponse<ExecutiveHomeData>>

    /**
     * partyType is a free String URL-encoded into the path. partyId is a Long.
     */
    @GET("api/v1/executive/party/{partyType}/{partyId}")
    suspend fun getParty360(
        @Path("partyType") partyType: String,
        @Path("partyId") partyId: Long,
        @Header("Authorization") token: String,
    ): Response<ApiResponse<Party360Data>>

    @POST("api/v1/executive/visits")
    suspend fun logExecutiveVisit(
        @Header("Authorization") token: String,
        @Body request: ExecutiveVisitRequest,
    ): Response<ApiResponse<Any>>

    /**
     * q is required. An empty string is still sent as q=.
     */
    @GET("api/v1/search")
    suspend fun globalSearch(
        @Header("Authorization") token: String,
        @Query("q") query: String,
    ): Response<GlobalSearchResponse>

    // ── HoP executive snapshot ────────────────────────────────────────────────
    @GET("api/v1/hop/executive/snapshot")
    suspend fun getHoPSnapshot(
        @Header("Authorization") token: String,
    ): Response<ApiResponse<HoPSnapshot>>

    // ── HoP workspace ─────────────────────────────────────────────────────────
    @GET("api/v1/hop/customers")
    suspend fun getCustomers(
        @Header("Authorization") token: String,
    ): Response<ApiResponse<List<Customer>>>

    /**
     * This call takes the id as a String, while updateHopCustomer and deleteHopCustomer take a
     * Long for the same customers/{id} path. Path values are URL-encoded, so a String containing a
     * slash cannot reach a deeper path.
     */
    @GET("api/v1/hop/customers/{id}")
    suspend fun getCustomerDetail(
        @Path("id") id: String,
        @Header("Authorization") token: String,
    ): Response<ApiResponse<Customer>>

    // ── Ask Nexora: AI Assistant ─────────────────────────────────────────────
    @GET("api/v1/ai-assistant/query")
    suspend fun askNexora(
        @Header("Authorization") token: String,
        @Query("queryText") queryText: String,
    ): Response<AskNexoraResponse>

    /**
     * POST variant of askNexora on the same path. The question travels in the body here, not in
     * the URL query.
     */
    @POST("api/v1/ai-assistant/query")
    suspend fun askNexoraPost(
        @Header("Authorization") token: String,
        @Body body: AskNexoraRequest,
    ): Response<AskNexoraResponse>

    // Browse the troubleshoot KB.
    @GET("api/v1/ask-nexora/troubleshoot")
    suspend fun listAskNexoraTroubleshoot(
        @Header("Authorization") token: String,
    ): Response<ApiResponse<AskNexoraTroubleshootListData>>

    @DELETE("api/v1/ask-nexora/troubleshoot/{id}")
    suspend fun deleteAskNexoraTroubleshoot(
        @Header("Authorization") token: String,
        @Path("id") id: Long,
    ): Response<ApiResponse<Any>>

    // ── HoP entry warnings ───────────────────────────────────────────────────
    @POST("api/v1/hop/entry-warnings")
    suspend fun hopEntryWarnings(
        @Header("Authorization") token: String,
        @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): Response<ApiResponse<Map<String, @JvmSuppressWildcards Any>>>

    // ── HoP financial years ──────────────────────────────────────────────────
    @GET("api/v1/hop/financial-years")
    suspend fun hopFinancialYears(
        @Header("Authorization") token: String,
    ): Response<ApiResponse<HopFinancialYearsData>>

    @POST("api/v1/hop/financial-years/{id}/close")
    suspend fun hopCloseFinancialYear(
        @Header("Authorization") token: String,
        @Path("id") id: Long,
    ): Response<ApiResponse<Map<String, @JvmSuppressWildcards Any>>>

    // ── HoP documents + Tally export ─────────────────────────────────────────────
    @GET("api/v1/hop/documents/preview")
    suspend fun getDocPreviewByQuery(
        @Header("Authorization") token: String,
        @Query("party_txn_id") partyTxnId: Long? = null,
        @Query("source_txn_id") sourceTxnId: Long? = null,
    ): Response<ApiResponse<DocPreview>>

    /**
     * Both identifiers are optional and omitted when null. If the caller passes neither, the
     * request carries no document id at all. This is the same query pair that getDocPreviewByQuery
     * uses.
     */
    @GET("api/v1/hop/documents/download.pdf")
    @Streaming
    suspend fun downloadHopDocumentPdf(
        @Header("Authorization") token: String,
        @Query("party_txn_id") partyTxnId: Long? = null,
        @Query("source_txn_id") sourceTxnId: Long? = null,
    ): Response<ResponseBody>

    /**
     * Same lookup reply as mastersGstinLookup, but under hop/.
     */
    @GET("api/v1/hop/gstin-lookup")
    suspend fun hopGstinLookup(
        @Header("Authorization") token: String,
        @Query("gstin") gstin: String,
    ): Response<ApiResponse<HopGstinLookup>>

    /**
     * from and to are optional. Streaming XML; the caller closes the body.
     */
    @GET("api/v1/hop/export/tally.xml")
    @Streaming
    suspend fun hopExportTallyXml(
        @Header("Authorization") token: String,
        @Query("from") from: String? = null,
        @Query("to") to: String? = null,
    ): Response<ResponseBody>

    /**
     * CSV twin of hopExportTallyXml, with the same optional range.
     */
    @GET("api/v1/hop/export/tally.csv")
    @Streaming
    suspend fun hopExportTallyCsv(
        @Header("Authorization") token: String,
        @Query("from") from: String? = null,
        @Query("to") to: String? = null,
    ): Response<ResponseBody>

    // ── HoP bill reading, GST reports, commission, reorder ──────────────────────
    @Multipart
    @POST("api/v1/hop/ai/read-bill")
    suspend fun hopAiReadBill(
        @Header("Authorization") token: String,
        @Part file: MultipartBody.Part,
    ): Response<ApiResponse<Map<String, @JvmSuppressWildcards Any>>>

    /**
     * A null from or to leaves that end of the range out of the URL.
     */
    @GET("api/v1/hop/reports/gstr1")
    suspend fun getHopGstr1(
        @Header("Authorization") token: String,
        @Query("from") from: String? = null,
        @Query("to") to: String? = null,
    ): Response<ApiResponse<HopGstr1Report>>

    @GET("api/v1/hop/reports/gst-hsn")
    suspend fun getHopGstHsn(
        @Header("Authorization") token: String,
        @Query("from") from: String? = null,
        @Query("to") to: String? = null,
    ): Response<ApiResponse<HopGstHsnReport>>

    /**
     * A null q lists every invoice.
     */
    @GET("api/v1/hop/commission/invoices")
    suspend fun getHopCommissionInvoices(
        @Header("Authorization") token: String,
        @Query("q") q: String? = null,
    ): Response<ApiResponse<List<HopCommissionInvoice>>>

    /**
     * Both defaults are non-null, so days=30 and low_at=0.0 are always sent. To leave either one
     * out of the URL, the caller must pass null explicitly.
     */
    @GET("api/v1/hop/stock/reorder")
    suspend fun hopStockReorder(
        @Header("Authorization") token: String,
        @Query("days") days: Int? = 30,
        @Query("low_at") lowAt: Double? = 0.0,
    ): Response<ApiResponse<HopReorderData>>

    // ── Bill wizard conveniences ─────────────────────────────────────────────────
    @GET("api/v1/hop/party-transactions/{id}/convert")
    suspend fun hopConvertDraft(
        @Header("Authorization") token: String,
        @Path("id") id: Long,
        @Query("to") toType: Int,
    ): Response<ApiResponse<Map<String, @JvmSuppressWildcards Any>>>

    /**
     * payment_type is required. The party filters are each omitted when null.
     */
    @GET("api/v1/hop/open-bills")
    suspend fun hopOpenBills(
        @Header("Authorization") token: String,
        @Query("payment_type") paymentType: Int,
        @Query("party_type") partyType: String? = null,
        @Query("party_id") partyId: Long? = null,
    ): Response<ApiResponse<HopOpenBillsData>>

    // ── Bank reconciliation ──────────────────────────────────────────────────────
    @GET("api/v1/hop/bank-accounts")
    suspend fun getHopBankAccounts(
        @Header("Authorization") token: String,
    ): Response<ApiResponse<HopBankAccountsPayload>>

    @POST("api/v1/hop/bank-accounts")
    suspend fun createHopBankAccount(
        @Header("Authorization") token: String,
        @Body body: HopCreateBankAccountRequest,
    ): Response<ApiResponse<HopBankAccount>>

    /**
     * A null accountId returns entries without an account filter.
     */
    @GET("api/v1/hop/bank-entries")
    suspend fun getHopBankEntries(
        @Header("Authorization") token: String,
        @Query("account_id") accountId: Long? = null,
    ): Response<ApiResponse<List<HopBankEntry>>>

    @POST("api/v1/hop/bank-entries")
    suspend fun createHopBankEntry(
        @Header("Authorization") token: String,
        @Body body: HopBankEntryRequest,
    ): Response<ApiResponse<HopBankEntry>>

    @GET("api/v1/hop/rate-compare")
    suspend fun getHopRateCompare(
        @Header("Authorization") token: String,
    ): Response<ApiResponse<HopRateCompareData>>

    /**
     * A null asOf leaves the as_of date out of the URL.
     */
    @GET("api/v1/hop/overdue-bills")
    suspend fun hopOverdueBills(
        @Header("Authorization") token: String,
        @Query("as_of") asOf: String? = null,
    ): Response<ApiResponse<HopOverdueBillsData>>

    @GET("api/v1/hop/fabric-preview/fabrics")
    suspend fun getHopFabricBank(
        @Header("Authorization") token: String,
    ): Response<ApiResponse<HopFabricBank>>

    @POST("api/v1/hop/stock/journal")
    suspend fun createHopStockJournal(
        @Header("Authorization") token: String,
        @Body body: HopStockJournalRequest,
    ): Response<ApiResponse<Map<String, @JvmSuppressWildcards Any?>>>

    /**
     * party_type and party_id are required. product_id, item_name and qty are each sent only when
     * non-null.
     */
    @GET("api/v1/hop/suggest-rate")
    suspend fun hopSuggestRate(
        @Header("Authorization") token: String,
        @Query("party_type") partyType: String,
        @Query("party_id") partyId: Long,
        @Query("product_id") productId: Long? = null,
        @Query("item_name") itemName: String? = null,
        @Query("qty") qty: Double? = null,
    ): Response<ApiResponse<HopSuggestRateData>>

    @GET("api/v1/hop/party-transactions/{id}/links")
    suspend fun hopTxnLinks(
        @Header("Authorization") token: String,
        @Path("id") id: Long,
    ): Response<ApiResponse<Map<String, @JvmSuppressWildcards Any>>>

    // books + print themes
    @GET("api/v1/hop/books")
    suspend fun hopBooksList(
        @Header("Authorization") token: String,
    ): Response<ApiResponse<HopBooksListData>>

    /**
     * key is URL-encoded into the path. All filters are optional. The reply is an untyped map
     * because its shape depends on the key.
     */
    @GET("api/v1/hop/books/{key}")
    suspend fun hopBooksReport(
        @Header("Authorization") token: String,
        @Path("key") key: String,
        @Query("from") from: String? = null,
        @Query("to") to: String? = null,
        @Query("as_of") asOf: String? = null,
        @Query("party_type") partyType: String? = null,
        @Query("party_id") partyId: Long? = null,
    ): Response<ApiResponse<Map<String, @JvmSuppressWildcards Any>>>

    @GET("api/v1/hop/books/{key}/insights")
    suspend fun hopBooksInsights(
        @Header("Authorization") token: String,
        @Path("key") key: String,
        @Query("from") from: String? = null,
        @Query("to") to: String? = null,
    ): Response<ApiResponse<HopBooksInsightsData>>

    @GET("api/v1/hop/print-theme")
    suspend fun hopPrintTheme(
        @Header("Authorization") token: String,
    ): Response<ApiResponse<HopPrintThemeData>>

    /**
     * The theme is chosen with a Map<String, String> body. The saved HopPrintTheme comes back.
     */
    @PUT("api/v1/hop/print-theme")
    suspend fun hopSetPrintTheme(
        @Header("Authorization") token: String,
        @Body body: Map<String, String>,
    ): Response<ApiResponse<HopPrintTheme>>

    // ── HoP feature modules ──────────────────────────────────────────────────────
    @GET("api/v1/hop/cheques")
    suspend fun hopCheques(
        @Header("Authorization") token: String,
        @Query("status") status: String? = null,
    ): Response<ApiResponse<HopChequesData>>

    /**
     * Closing takes a free-form map body. Reopening takes none.
     */
    @POST("api/v1/hop/cheques/{id}/close")
    suspend fun hopCloseCheque(
        @Header("Authorization") token: String,
        @Path("id") id: Long,
        @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): Response<ApiResponse<Map<String, @JvmSuppressWildcards Any>>>

    @POST("api/v1/hop/cheques/{id}/reopen")
    suspend fun hopReopenCheque(
        @Header("Authorization") token: String,
        @Path("id") id: Long,
    ): Response<ApiResponse<Map<String, @JvmSuppressWildcards Any>>>

    /**
     * kind is non-null and always sent, as "all" by default.
     */
    @GET("api/v1/hop/recycle-bin")
    suspend fun hopRecycleBin(
        @Header("Authorization") token: String,
        @Query("kind") kind: String = "all",
    ): Response<ApiResponse<HopRecycleBinData>>

    /**
     * kind and id are both path segments, and kind is URL-encoded.
     */
    @POST("api/v1/hop/recycle-bin/{kind}/{id}/restore")
    suspend fun hopRestoreRecycle(
        @Header("Authorization") token: String,
        @Path("kind") kind: String,
        @Path("id") id: Long,
    ): Response<ApiResponse<Map<String, @JvmSuppressWildcards Any>>>

    @GET("api/v1/hop/item-categories")
    suspend fun hopItemCategories(
        @Header("Authorization") token: String,
    ): Response<ApiResponse<HopItemCategoriesData>>

    @GET("api/v1/hop/units")
    suspend fun hopUnits(
        @Header("Authorization") token: String,
    ): Response<ApiResponse<HopUnitsData>>

    @POST("api/v1/hop/item-categories")
    suspend fun hopCreateItemCategory(
        @Header("Authorization") token: String,
        @Body body: Map<String, String>,
    ): Response<ApiResponse<HopNamedMaster>>

    @POST("api/v1/hop/units")
    suspend fun hopCreateUnit(
        @Header("Authorization") token: String,
        @Body body: Map<String, String>,
    ): Response<ApiResponse<HopNamedMaster>>

    @GET("api/v1/hop/loan-accounts")
    suspend fun hopLoanAccounts(
        @Header("Authorization") token: String,
    ): Response<ApiResponse<HopLoansData>>

    /**
     * Free-form map body, with the value wildcard suppressed.
     */
    @POST("api/v1/hop/loan-accounts")
    suspend fun hopCreateLoanAccount(
        @Header("Authorization") token: String,
        @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): Response<ApiResponse<HopLoanAccount>>

    @GET("api/v1/hop/fixed-assets")
    suspend fun hopFixedAssets(
        @Header("Authorization") token: String,
    ): Response<ApiResponse<HopFixedAssetsData>>

    @POST("api/v1/hop/fixed-assets")
    suspend fun hopCreateFixedAsset(
        @Header("Authorization") token: String,
        @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): Response<ApiResponse<HopFixedAsset>>

    @POST("api/v1/hop/fixed-assets/run-depreciation")
    suspend fun hopRunDepreciation(
        @Header("Authorization") token: String,
        @Body body: Map<String, @JvmSuppressWildcards Any> = emptyMap(),
    ): Response<ApiResponse<Map<String, @JvmSuppressWildcards Any>>>

    /**
     * A null kind returns every expense category.
     */
    @GET("api/v1/hop/expense-categories")
    suspend fun hopExpenseCategories(
        @Header("Authorization") token: String,
        @Query("kind") kind: String? = null,
    ): Response<ApiResponse<HopExpenseCategoriesData>>

    @POST("api/v1/hop/expense-categories")
    suspend fun hopCreateExpenseCategory(
        @Header("Authorization") token: String,
        @Body body: Map<String, String>,
    ): Response<ApiResponse<HopExpenseCategory>>

    @GET("api/v1/hop/reports/balance-sheet")
    suspend fun getHopBalanceSheet(
        @Header("Authorization") token: String,
    ): Response<ApiResponse<HopBalanceSheet>>

    @GET("api/v1/hop/reports/trial-balance")
    suspend fun getHopTrialBalance(
        @Header("Authorization") token: String,
    ): Response<ApiResponse<HopTrialBalance>>

    /**
     * from and to are optional. The balance sheet and trial balance take no range at all.
     */
    @GET("api/v1/hop/reports/profit-loss")
    suspend fun getHopProfitLoss(
        @Header("Authorization") token: String,
        @Query("from") from: String? = null,
        @Query("to") to: String? = null,
    ): Response<ApiResponse<HopProfitLoss>>

    @POST("api/v1/hop/ai/payment-reminder")
    suspend fun hopPaymentReminder(
        @Header("Authorization") token: String,
        @Body body: Map<String, @JvmSuppressWildcards Any>,
    ): Response<ApiResponse<HopPaymentReminderData>>

    /**
     * POST with HopWipeRequest. What gets wiped is decided by that body, and the result comes back
     * as HopWipeResult.
     */
    @POST("api/v1/hop/settings/wipe-data")
    suspend fun wipeHopData(
        @Header("Authorization") token: String,
        @Body body: HopWipeRequest,
    ): Response<ApiResponse<HopWipeResult>>

    /**
     * Preview and apply each take the file as a separate upload. Nothing in applyVyaparImport
     * refers to an earlier preview, so the caller must send the same file again.
     */
    @Multipart
    @POST("api/v1/hop/vyapar-import/preview")
    suspend fun previewVyaparImport(
        @Header("Authorization") token: String,
        @Part file: MultipartBody.Part,
    ): Response<ApiResponse<VyaparImportPreviewData>>

    @Multipart
    @POST("api/v1/hop/vyapar-import/apply")
    suspend fun applyVyaparImport(
        @Header("Authorization") token: String,
        @Part file: MultipartBody.Part,
    ): Response<ApiResponse<VyaparImportApplyData>>

    @GET("api/v1/hop/products")
    suspend fun getHopProducts(
        @Header("Authorization") token: String,
        @Query("q") q: String? = null,
    ): Response<ApiResponse<List<HopProduct>>>

    @POST("api/v1/hop/products")
    suspend fun createHopProduct(
        @Header("Authorization") token: String,
        @Body body: HopCreateProductRequest,
    ): Response<ApiResponse<HopProduct>>

    /**
     * PATCH reuses HopCreateProductRequest, the same type used to create a product.
     */
    @PATCH("api/v1/hop/products/{productId}")
    suspend fun updateHopProduct(
        @Header("Authorization") token: String,
        @Path("productId") productId: Long,
        @Body body: HopCreateProductRequest,
    ): Response<ApiResponse<HopProduct>>

    /**
     * low is a nullable String and is dropped from the URL when null.
     */
    @GET("api/v1/hop/stock")
    suspend fun getHopStock(
        @Header("Authorization") token: String,
        @Query("low") low: String? = null,
    ): Response<ApiResponse<List<HopProduct>>>

    @GET("api/v1/hop/samples")
    suspend fun getHopSamples(
        @Header("Authorization") token: String,
        @Query("q") q: String? = null,
    ): Response<ApiResponse<List<HopSample>>>

    @POST("api/v1/hop/samples")
    suspend fun createHopSample(
        @Header("Authorization") token: String,
        @Body body: HopCreateSampleRequest,
    ): Response<ApiResponse<HopSample>>

    @GET("api/v1/hop/dispatches")
    suspend fun getHopDispatches(
        @Header("Authorization") token: String,
    ): Response<ApiResponse<List<HopDispatch>>>

    @POST("api/v1/hop/dispatches")
    suspend fun createHopDispatch(
        @Header("Authorization") token: String,
        @Body body: HopCreateDispatchRequest,
    ): Response<ApiResponse<HopDispatch>>

    @GET("api/v1/hop/complaints")
    suspend fun getHopComplaints(
        @Header("Authorization") token: String,
    ): Response<ApiResponse<List<HopComplaint>>>

    @POST("api/v1/hop/complaints")
    suspend fun createHopComplaint(
        @Header("Authorization") token: String,
        @Body body: HopCreateComplaintRequest,
    ): Response<ApiResponse<HopComplaint>>

    @POST("api/v1/hop/party-transactions")
    suspend fun createHopPartyDocument(
        @Header("Authorization") token: String,
        @Body body: HopCreateDocumentRequest,
    ): Response<ApiResponse<HopCreateDocumentData>>

    /**
     * txn_type and txn_date are both required. The number may differ by date.
     */
    @GET("api/v1/hop/party-transactions/next-number")
    suspend fun getHopNextDocNumber(
        @Header("Authorization") token: String,
        @Query("txn_type") txnType: Int,
        @Query("txn_date") txnDate: String,
    ): Response<ApiResponse<HopNextDocNumber>>

    @GET("api/v1/hop/party-transactions/{id}")
    suspend fun getHopPartyDocument(
        @Path("id") txnId: Long,
        @Header("Authorization") token: String,
    ): Response<ApiResponse<HopPartyDocumentEditData>>

    /**
     * PATCH reuses HopCreateDocumentRequest and returns the same HopCreateDocumentData as create.
     */
    @PATCH("api/v1/hop/party-transactions/{id}")
    suspend fun updateHopPartyDocument(
        @Path("id") txnId: Long,
        @Header("Authorization") token: String,
        @Body body: HopCreateDocumentRequest,
    ): Response<ApiResponse<HopCreateDocumentData>>

    /**
     * If revision is null, Retrofit sends no If-Match header, so the delete is not tied to any
     * revision. When a value is given it goes out verbatim as the header.
     */
    @DELETE("api/v1/hop/party-transactions/{id}")
    suspend fun deleteHopPartyDocument(
        @Path("id") txnId: Long,
        @Header("Authorization") token: String,
        @Header("If-Match") revision: String? = null,
    ): Response<ApiResponse<Map<String, @JvmSuppressWildcards Any?>>>

    @GET("api/v1/hop/party-transactions/{id}/preview")
    suspend fun getDocPreview(
        @Path("id") txnId: Long,
        @Header("Authorization") token: String,
    ): Response<ApiResponse<DocPreview>>

    @GET("api/v1/hop/party-transactions/{id}/download.pdf")
    @Streaming
    suspend fun downloadHopPartyTxnPdf(
        @Path("id") txnId: Long,
        @Header("Authorization") token: String,
    ): Response<ResponseBody>

    /**
     * PATCH with HopPartySaveRequest, the body also used for creating customers and vendors.
     */
    @PATCH("api/v1/hop/customers/{id}")
    suspend fun updateHopCustomer(
        @Path("id") id: Long,
        @Header("Authorization") token: String,
        @Body body: HopPartySaveRequest,
    ): Response<ApiResponse<Customer>>

    @POST("api/v1/hop/customers")
    suspend fun createHopCustomer(
        @Header("Authorization") token: String,
        @Body body: HopPartySaveRequest,
    ): Response<ApiResponse<Customer>>

    /**
     * Takes HopPartyDupCheckRequest and returns HopPartyDupCheckData. Nothing is saved by this
     * call.
     */
    @POST("api/v1/hop/parties/check-duplicates")
    suspend fun hopCheckPartyDuplicates(
        @Header("Authorization") token: String,
        @Body body: HopPartyDupCheckRequest,
    ): Response<ApiResponse<HopPartyDupCheckData>>

    /**
     * force is non-null, so force=0 is always sent unless the caller passes another value.
     */
    @DELETE("api/v1/hop/customers/{id}")
    suspend fun deleteHopCustomer(
        @Path("id") id: Long,
        @Header("Authorization") token: String,
        @Query("force") force: Int = 0,
    ): Response<ApiResponse<Any>>

    @GET("api/v1/hop/vendors")
    suspend fun getVendors(
        @Header("Authorization") token: String,
    ): Response<ApiResponse<List<Customer>>>

    @PATCH("api/v1/hop/vendors/{id}")
    suspend fun updateHopVendor(
        @Path("id") id: Long,
        @Header("Authorization") token: String,
        @Body body: HopPartySaveRequest,
    ): Response<ApiResponse<Customer>>

    @POST("api/v1/hop/vendors")
    suspend fun createHopVendor(
        @Header("Authorization") token: String,
        @Body body: HopPartySaveRequest,
    ): Response<ApiResponse<Customer>>

    /**
     * Same force handling as deleteHopCustomer.
     */
    @DELETE("api/v1/hop/vendors/{id}")
    suspend fun deleteHopVendor(
        @Path("id") id: Long,
        @Header("Authorization") token: String,
        @Query("force") force: Int = 0,
    ): Response<ApiResponse<Any>>

    /**
     * Every filter is a nullable String and omitted when null. party_id is a String here, unlike
     * the Long party_id elsewhere, so the caller formats it, and txn_types is likewise one string.
     */
    @GET("api/v1/hop/party-transactions")
    suspend fun getPartyTransactions(
        @Header("Authorization") token: String,
        @Query("party_type") partyType: String? = null,
        @Query("party_id") partyId: String? = null,
        @Query("txn_types") txnTypes: String? = null,
        @Query("label_q") labelQ: String? = null,
        @Query("seen") seen: String? = null,
    ): Response<ApiResponse<List<PartyTransaction>>>

    @GET("api/v1/hop/orders")
    suspend fun getOrders(
        @Header("Authorization") token: String,
    ): Response<ApiResponse<List<SalesOrder>>>

    @POST("api/v1/hop/orders")
    suspend fun createHopOrder(
        @Header("Authorization") token: String,
        @Body body: HopCreateOrderRequest,
    ): Response<ApiResponse<SalesOrder>>

    @GET("api/v1/hop/invoices")
    suspend fun getInvoices(
        @Header("Authorization") token: String,
    ): Response<ApiResponse<List<SaleInvoice>>>

    /**
     * A fixed path under reports/. getHopReport with the key "customers" builds the same URL but
     * parses a different type.
     */
    @GET("api/v1/hop/reports/customers")
    suspend fun getHopCustomerDashboard(
        @Header("Authorization") token: String,
    ): Response<ApiResponse<List<HopReportCustomer>>>

    /**
     * reportKey is inserted into the same reports/ prefix used by the dedicated methods. A key
     * such as "customers", "balance-sheet" or "gstr1" therefore hits the same URL as
     * getHopCustomerDashboard, getHopBalanceSheet or getHopGstr1, but the reply is parsed as
     * HopReportBundle.
     */
    @GET("api/v1/hop/reports/{reportKey}")
    suspend fun getHopReport(
        @Header("Authorization") token: String,
        @Path("reportKey") reportKey: String,
        @Query("day") day: String? = null,
    ): Response<ApiResponse<HopReportBundle>>

    // ── HoP firm profile + targets ───────────────────────────────────────────
    @GET("api/v1/hop/firm-profile")
    suspend fun getHopFirmProfile(
        @Header("Authorization") token: String,
    ): Response<ApiResponse<HopFirmProfile>>

    /**
     * PATCH sends the whole HopFirmProfile model as the body and returns the stored profile.
     */
    @PATCH("api/v1/hop/firm-profile")
    suspend fun patchHopFirmProfile(
        @Header("Authorization") token: String,
        @Body body: HopFirmProfile,
    ): Response<ApiResponse<HopFirmProfile>>

    /**
     * POST carrying HopTargetRequest. The saved row comes back as HopTargetRow.
     */
    @POST("api/v1/hop/targets")
    suspend fun saveHopTarget(
        @Header("Authorization") token: String,
        @Body body: HopTargetRequest,
    ): Response<ApiResponse<HopTargetRow>>

    // ── Auth ──────────────────────────────────────────────
    @POST("api/v1/auth/refresh")
    suspend fun refreshToken(
        @Body request: RefreshTokenRequest,
    ): Response<ApiResponse<LoginData>>

    // ── User management ───────────────────────────────────────────────────
    @GET("api/v1/workspace/users")
    suspend fun listWorkspaceUsers(
        @Header("Authorization") token: String,
        @Query("q") query: String? = null,
        @Query("role") role: String? = null,
        @Query("page") page: Int = 1,
        @Query("page_size") pageSize: Int = 25,
    ): Response<ApiResponse<WorkspaceUsersPageData>>

    /**
     * The user id goes in the path and the new role goes in the body. The reply is the updated
     * WorkspaceUserData.
     */
    @PUT("api/v1/workspace/users/{id}/role")
    suspend fun updateWorkspaceUserRole(
        @Header("Authorization") token: String,
        @Path("id") userId: Long,
        @Body body: UpdateUserRoleRequest,
    ): Response<ApiResponse<WorkspaceUserData>>
}
