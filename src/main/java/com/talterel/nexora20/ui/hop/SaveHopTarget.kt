package com.talterel.nexora20.ui.hop

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject

/**
 * Saves a new target for the given period. On success shows "Saved", clears the
 * amount field and bumps the reload counter; on failure shows the error message.
 */
internal class SaveHopTarget(
    private val token: String,
    private val period: String,
    private val amount: Double,
    private val yearlyMode: MutableState<Boolean>,
    private val split: MutableState<Boolean>,
    private val msg: MutableState<String?>,
    private val amountState: MutableState<String>,
    private val reload: MutableState<Int>,
) {
    suspend fun save() {
        // On failure the amount field is kept; a failure without a message sets msg to null.
        runCatching {
            val data = JsonObject().apply {
                addProperty("period_label", period)
                addProperty("target_amount", amount)
                // split_months is only sent when yearly mode and the split toggle are both on.
                if (yearlyMode.value && split.value) addProperty("split_months", true)
            }
            hopPostJson(token, "/api/v1/hop/targets", data)
        }.onSuccess {
            msg.value = "Saved"
            amountState.value = ""
            // A counter, so a reload fires even after saving the same target twice.
            reload.value = reload.value + 1
        }.onFailure { msg.value = it.message }
    }
}
