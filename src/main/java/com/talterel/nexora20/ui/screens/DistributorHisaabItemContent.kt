package com.talterel.nexora20.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.google.gson.JsonObject
import com.talterel.nexora20.data.local.TokenManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.unit.dp

internal class DistributorHisaabItemContent(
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

private fun d(o: JsonObject, key: String): Double? =
    o.get(key)?.takeIf { !it.isJsonNull && it.isJsonPrimitive }?.let { runCatching { it.asDouble }.getOrNull() }

/** Loads the distributor ledger for the chosen season into dataState. */
internal fun loadHisaab(
    tokenManager: TokenManager,
    scope: CoroutineScope,
    errorState: MutableState<String>,
    loadingState: MutableState<Boolean>,
    seasonState: State<String?>,
    dataState: MutableState<JsonObject?>,
) {
    val token = tokenManager.peekAccessToken() ?: return
    loadingState.value = true
    scope.launch {
        runCatching { loadHisaabData(token, seasonState) }
            .onSuccess { dataState.value = it; errorState.value = "" }
            .onFailure { errorState.value = it.message ?: "Could not load the ledger" }
        loadingState.value = false
    }
}

/** One distributor of the ledger: name and balance; tapping opens or closes it, Refresh reloads. */
@Composable
private fun DistributorCard(dist: JsonObject, open: Boolean, toggle: () -> Unit, load: () -> Unit) {
    val scheme = androidx.compose.material3.MaterialTheme.colorScheme
    androidx.compose.material3.Surface(
        onClick = toggle,
        modifier = androidx.compose.ui.Modifier.fillMaxWidth(),
        shape = androidx.compose.foundation.shape.RoundedCornerShape(14.dp),
        tonalElevation = 1.dp,
    ) {
        androidx.compose.foundation.layout.Column(androidx.compose.ui.Modifier.padding(14.dp)) {
            androidx.compose.material3.Text(
                dist.get("distributor_name")?.takeIf { it.isJsonPrimitive }?.asString ?: "Distributor",
                fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold,
            )
            val due = d(dist, "balance") ?: d(dist, "due") ?: 0.0
            androidx.compose.material3.Text(
                "Balance ₹" + java.text.NumberFormat.getNumberInstance(java.util.Locale("en", "IN")).format(due),
                color = if (due > 0.5) scheme.error else scheme.primary,
            )
            if (open) androidx.compose.material3.TextButton(onClick = load) { androidx.compose.material3.Text("Refresh") }
        }
    }
}
