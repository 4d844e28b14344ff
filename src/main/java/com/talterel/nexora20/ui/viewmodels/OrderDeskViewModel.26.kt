package com.talterel.nexora20.ui.viewmodels

import android.util.Log
import com.google.gson.JsonObject
import com.talterel.nexora20.data.model.FilledOrderSummary
import com.talterel.nexora20.data.model.OrderLifecycleListItem
import com.talterel.nexora20.data.model.OrderMatchRunDetail
import com.talterel.nexora20.data.model.OrderMatchRunSummary
import com.talterel.nexora20.data.model.PendingSoResponse
import com.talterel.nexora20.data.model.SoPackAnalyzeData
import com.talterel.nexora20.data.model.SoPackFoPickPrompt
import com.talterel.nexora20.data.model.SoReplaceConfirmPrompt
import com.talterel.nexora20.data.model.SoSplitOrAdditionalPrompt
import com.talterel.nexora20.ui.screens.PendingSoDistributorBucket
import com.talterel.nexora20.ui.screens.buildPendingSoDistributorBuckets
import com.talterel.nexora20.ui.viewmodels.core.NexoraViewModelDeps
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import retrofit2.Response

class OrderDeskViewModel(
    internal val deps: NexoraViewModelDeps
) {
    private val _soPackAnalyze = MutableStateFlow<SoPackAnalyzeData?>(null)
    private val _isSoPackUploading = MutableStateFlow(false)
    private val _soPackError = MutableStateFlow<String?>(null)
    private val _soPackFoPickPrompt = MutableStateFlow<SoPackFoPickPrompt?>(null)
    private val _soReplaceConfirmPrompt = MutableStateFlow<SoReplaceConfirmPrompt?>(null)
    private val _soSplitOrAdditionalPrompt = MutableStateFlow<SoSplitOrAdditionalPrompt?>(null)

    private var soPackRawPayload: JsonObject? = null
    private var soPackPendingMatchFoId: Long? = null

    private val _isFilledOrdersLoading = MutableStateFlow(false)
    private val _orderLifecycleList = MutableStateFlow<List<OrderLifecycleListItem>>(emptyList())

    private val _filledOrders = MutableStateFlow<List<FilledOrderSummary>>(emptyList())
    private val _filledOrdersError = MutableStateFlow<String?>(null)

    private val _isFoUploading = MutableStateFlow(false)

    private val _orderMatchRuns = MutableStateFlow<List<OrderMatchRunSummary>>(emptyList())

    private val _orderMatchDetail = MutableStateFlow<OrderMatchRunDetail?>(null)

    private val _isOrderMatchDetailLoading = MutableStateFlow(false)

    private val _orderMatchDetailError = MutableStateFlow<String?>(null)

    private val _orderMatchFocusSo = MutableStateFlow<String?>(null)

    private val _pendingSoBuckets = MutableStateFlow<List<PendingSoDistributorBucket>>(emptyList())

    private val _isPendingSoLoading = MutableStateFlow(false)

    private val _pendingSoError = MutableStateFlow<String?>(null)

    private var pendingSoJob: Job? = null

    private var pendingSoLoadedForSignature: String? = null

    private suspend fun loadCachedRunDetail(
        runId: Long,
        userId: Long,
    ): Pair<Long, OrderMatchRunDetail?> {
        val row = withContext(Dispatchers.IO) {
            deps.db.orderMatchDao().getRunDetailCache(runId, userId)
        }
        // Returns the run id even when no cache row exists, letting the caller key results from a
        // parallel awaitAll.
        return runId to row?.let { deps.cacheGson.fromJson(it.detailJson, OrderMatchRunDetail::class.java) }
    }

    private suspend fun fetchRunDetailFromNetwork(
        userId: Long?,
        runId: Long,
        token: String,
    ): OrderMatchRunDetail? {
        // Null covers offline, HTTP failure, an explicit success=false and a missing body. A body
        // without a success flag is accepted.
        if (!deps.isOnline()) return null
        val response = deps.apiWithWakeRetry(autoSetOffline = false) { orderApi.getOrderMatchRun(token, runId) }
        val detail = response.body()?.data
        if (!response.isSuccessful || response.body()?.success == false || detail == null) return null
        // Details are cached only for a known user. A failed cache write is swallowed, and the
        // fetched detail is still returned.
        if (userId != null) {
            withContext(Dispatchers.IO) {
                runCatching {
                    deps.db.orderMatchDao().saveRunDetailCache(
                        CachedOrderMatchRunDetail(
                            runId = runId,
                            userId = userId,
                            detailJson = deps.cacheGson.toJson(detail),
                        ),
                    )
                }
            }
        }
        return detail
    }

    private suspend fun fetchPendingSoPage(token: String): Response<PendingSoResponse> =
        orderApi.getPendingSo(token)

    fun clearOrderMatchDetail() {
        _orderMatchDetail.value = null
        _orderMatchDetailError.value = null
        _orderMatchFocusSo.value = null
        _isOrderMatchDetailLoading.value = false
    }

    private companion object {
        /**
         * This is part of the pending SO signature. Changing it makes every stored snapshot
         * mismatch, forcing a fresh load after the stored buckets are shown.
         */
        const val SNAPSHOT_VERSION = 3
    }

    fun refreshPendingSoRollup(force: Boolean = false) {
        val runs = _orderMatchRuns.value
        val lifecycleItems = _orderLifecycleList.value
        // Unchanged inputs skip the reload unless forced.
        val signature =
            "v$SNAPSHOT_VERSION|${runs.joinToString(",") { "${it.rfa}:${it.rfaName}" }.hashCode()}|" +
                "${runs.mapNotNull { it.id }.sorted().joinToString(",")}|" +
                lifecycleItems.mapNotNull { it.trackingId }.sorted().joinToString(",")
        if (!force && signature == pendingSoLoadedForSignature) return

        // Cancelling the previous refresh means only the latest inputs publish buckets, so an
        // older job cannot overwrite newer results.
        pendingSoJob?.cancel()
        pendingSoJob = deps.scope.launch {
            // The spinner shows only when the list is empty. A refresh over visible buckets
            // updates them in place.
            val hadVisibleBuckets = _pendingSoBuckets.value.isNotEmpty()
            if (!hadVisibleBuckets) _isPendingSoLoading.value = true
            _pendingSoError.value = null
            try {
                val userId = deps.snapshotUserId()
                val token = deps.tokenManager.accessToken.first()
                val runIds = runs.mapNotNull { it.id }.distinct()

                // A forced refresh skips the stored snapshot. Otherwise its buckets show at once,
                // and the load stops only if its signature still matches the current inputs.
                if (userId != null && !force) {
                    val snapshot = withContext(Dispatchers.IO) { pendingSoSnapshot(userId) }
                    if (snapshot != null && snapshot.buckets.isNotEmpty()) {
                        _pendingSoBuckets.value = snapshot.buckets
                        _isPendingSoLoading.value = false
                        if (snapshot.signature == signature) {
                            pendingSoLoadedForSignature = signature
                            return@launch
                        }
                    }
                }

                if (token != null && deps.isOnline()) {
                    // A failed server load falls back to the cached and per-run details.
                    val serverBuckets = try {
                        val fetched = deps.apiWithWakeRetry(autoSetOffline = false) {
                            fetchPendingSoPage(token)
                        }
                        val items = fetched.body()?.data?.items
                        if (fetched.isSuccessful && fetched.body()?.success != false && items != null) {
                            withContext(Dispatchers.Default) {
                                bucketsFromServerItems(items)
                            }
                        } else {
                            null
                        }
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        null
                    }
                    if (serverBuckets != null) {
                        _pendingSoBuckets.value = serverBuckets
                        _isPendingSoLoading.value = false
                        if (userId != null) {
                            withContext(Dispatchers.IO) {
                                pendingSoPostServerSync(userId, signature, serverBuckets)
                            }
                        }
                        pendingSoLoadedForSignature = signature
                        return@launch
                    }
                }

                // With no run details, the first publish builds buckets from the lifecycle items
                // alone, so something is shown before any cached or network details arrive.
                publishPendingSoRollup(
                    userId = userId,
                    lifecycleItems = lifecycleItems,
                    signature = signature,
                    details = emptyList(),
                )
                _isPendingSoLoading.value = false

                val cachedDetails = mutableMapOf<Long, OrderMatchRunDetail>()
                // Cached details are read in parallel. Each result carries its run id, so misses
                // can be told apart afterwards.
                if (userId != null && runIds.isNotEmpty()) {
                    runIds.map { runId ->
                        async(Dispatchers.IO) { loadCachedRunDetail(runId, userId) }
                    }.awaitAll()
                        .forEach { (runId, detail) -> if (detail != null) cachedDetails[runId] = detail }

                    if (cachedDetails.isNotEmpty()) {
                        publishPendingSoRollup(
                            userId = userId,
                            lifecycleItems = lifecycleItems,
                            signature = signature,
                            details = cachedDetails.values.toList(),
                        )
                    }
                }

                val missingRunIds = runIds.filter { it !in cachedDetails }
                // Offline or without a token, the cached rollup is marked as loaded for this
                // signature. A later non-forced call with the same inputs will not retry the
                // network.
                if (missingRunIds.isEmpty() || token == null || !deps.isOnline()) {
                    pendingSoLoadedForSignature = signature
                    return@launch
                }

                val networkDetails = cachedDetails.values.toMutableList()
                // Missing runs are fetched four at a time, publishing after each batch. For
                // example, 10 missing ids give batches of 4, 4 and 2. The ensureActive check stops
                // between batches once the job is cancelled.
                missingRunIds.chunked(4).forEach { chunk ->
                    ensureActive()
                    val fetched = chunk.map { runId ->
                        async(Dispatchers.IO) { fetchRunDetailFromNetwork(userId, runId, token) }
                    }.awaitAll().filterNotNull()
                    if (fetched.isNotEmpty()) {
                        networkDetails.addAll(fetched)
                        publishPendingSoRollup(
                            userId = userId,
                            lifecycleItems = lifecycleItems,
                            signature = signature,
                            details = networkDetails.toList(),
                        )
                    }
                }
                // This publish runs even when no batch returned anything, so the rollup for this
                // signature is stored at least once.
                publishPendingSoRollup(
                    userId = userId,
                    lifecycleItems = lifecycleItems,
                    signature = signature,
                    details = networkDetails,
                )
                pendingSoLoadedForSignature = signature
                _pendingSoError.value = null
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.e("OrderDesk", "refreshPendingSoRollup", e)
                // An error is surfaced only when no buckets are visible. Otherwise the stale
                // buckets stay on screen.
                if (_pendingSoBuckets.value.isEmpty()) {
                    _pendingSoError.value = e.message ?: "Failed to build Pending SO"
                }
            } finally {
                // This also runs on cancellation, so a cancelled job never leaves the spinner on.
                _isPendingSoLoading.value = false
            }
        }
    }

    private suspend fun publishPendingSoRollup(
        userId: Long?,
        lifecycleItems: List<OrderLifecycleListItem>,
        signature: String,
        details: List<OrderMatchRunDetail>,
    ) {
        val buckets = withContext(Dispatchers.Default) {
            // Skips building buckets if the refresh was cancelled before this step.
            ensureActive()
            buildPendingSoDistributorBuckets(details, lifecycleItems)
        }
        _pendingSoBuckets.value = buckets
        // Buckets are always published to the screen, but only persisted with their signature when
        // a user id is known.
        if (userId == null) return
        withContext(Dispatchers.IO) {
            pendingSoRollupSync(userId, signature, buckets)
        }
    }

    fun clearOnLogout() {
        _isFilledOrdersLoading.value = false
        _isSoPackUploading.value = false
        _isFoUploading.value = false
        _filledOrders.value = emptyList()
        _filledOrdersError.value = null
        _soPackAnalyze.value = null
        _soPackError.value = null
        _soPackFoPickPrompt.value = null
        soPackRawPayload = null
        _soReplaceConfirmPrompt.value = null
        _soSplitOrAdditionalPrompt.value = null
        soPackPendingMatchFoId = null
        clearFoUploadSession()
        clearOrderMatchDetail()
        clearFilledOrderDetail()
        // Resetting the signature matters here. Otherwise the next user's first refresh with
        // identical inputs would be skipped and show nothing.
        pendingSoJob?.cancel()
        pendingSoJob = null
        pendingSoLoadedForSignature = null
        _pendingSoBuckets.value = emptyList()
        _pendingSoError.value = null
        _isPendingSoLoading.value = false
    }
}
