package com.talterel.nexora20.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.google.gson.JsonObject
import com.talterel.nexora20.data.local.TokenManager
import kotlinx.coroutines.CoroutineScope

private class DistributorHisaabItemContent(
    private val items: List<Any?>,
    private val tokenManager: TokenManager,
    private val scope: CoroutineScope,
    private val seasonState: State<String?>,
    private val openIdState: MutableState<Long?>,
    private val errorState: MutableState<String>,
    private val loadingState: MutableState<Boolean>,
    private val dataState: MutableState<JsonObject?>
) {
    @Composable
    @Suppress("UnusedReceiverParameter")
    fun LazyItemScope.Content(index: Int) {
        // Every entry must be a JsonObject, or this cast throws.
        val dist = items[index] as JsonObject
        val id = d(dist, "distributor_id")?.toLong()
        // A card without distributor_id can never be open, because a null id never matches.
        val open = id != null && id == openIdState.value
        // Tapping an open card collapses it; otherwise it becomes the open one
        val toggle = { openIdState.value = if (open) null else id }
        // No card-specific value is passed to loadHisaab.
        val load = {
            loadHisaab(
                tokenManager,
                scope,
                errorState,
                loadingState,
                seasonState,
                dataState
            )
        }
        DistributorCard(dist, open, toggle, load)
    }
}
