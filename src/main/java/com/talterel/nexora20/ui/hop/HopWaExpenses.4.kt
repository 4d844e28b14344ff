package com.talterel.nexora20.ui.hop

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.talterel.nexora20.R
import kotlinx.coroutines.CoroutineScope

@Composable
private fun FlowRowScope.expenseChips(
    choices: List<JsonObject>,
    q: JsonObject, d: JsonObject, id: Int, scope: kotlinx.coroutines.CoroutineScope,
    token: () -> String, rv: MutableState<JsonObject?>, other: MutableState<String>,
    split: MutableState<Boolean>, err: MutableState<String?>, note: MutableState<String>,
) {
    if (choices.isNotEmpty()) {
        choices.forEach { c ->
            val body = c.getAsJsonObject("body")
            // Every chip is drawn with selected = false, so chips act as one-tap actions and none
            // stays highlighted.
            FilterChip(selected = false, onClick = { saveChoice(body, id, note, scope, err, token, rv) },
                label = { choiceLabel(c) })
        }
        // When choices are present they replace the kind-based chips entirely, and the kind of q
        // is never read.
        return
    }
    // A kind not listed here draws no chips.
    when (str(q, "kind")) {
        "what" -> {
            strs(q, "options").forEach { o ->
                FilterChip(selected = false, onClick = { categoryOption(id, o, scope, err, token, rv) },
                    label = { optionLabel(o) })
            }
            // Unlike the listed options, the Other chip sends nothing. It passes q, d and other to
            // whatOther.
            FilterChip(selected = false, onClick = { whatOther(q, d, other) }, label = { Text(stringResource(R.string.other)) })
        }
        "project" -> {
            strs(q, "options").forEach { o ->
                FilterChip(selected = false, onClick = { projectOption(id, o, scope, err, token, rv) },
                    label = { projectOptionLabel(o) })
            }
            FilterChip(selected = false, onClick = { projectOther(q, d, other) }, label = { Text(stringResource(R.string.other)) })
        }
        "money_in" -> {
            FilterChip(selected = false, onClick = { moneyInFirst(id, scope, err, token, rv) },
                label = { Text(stringResource(R.string.orders_payments)) })
            FilterChip(selected = false, onClick = { moneyInSecond(id, scope, err, token, rv) },
                label = { Text(stringResource(R.string.goods_material_sold)) })
        }
        "party_payment" -> {
            FilterChip(selected = false, onClick = { partyPaymentFirst(id, scope, err, token, rv) },
                label = { Text(stringResource(R.string.sent_to_me)) })
            FilterChip(selected = false, onClick = { partyPaymentSecond(id, scope, err, token, rv) },
                label = { Text(stringResource(R.string.party_sent)) })
        }
        "split" -> {
            // Only this chip touches split. The second one goes through splitOther, like the Other
            // chips.
            FilterChip(selected = false, onClick = { splitToggle(d, split) }, label = { Text(stringResource(R.string.i_will_split)) })
            FilterChip(selected = false, onClick = { splitOther(q, d, other) }, label = { Text(stringResource(R.string.ill_add_names)) })
        }
    }
}

// A choice without a body is deferred: nothing is sent, only a note is shown.
private fun saveChoice(
    body: JsonObject?, id: Int, note: MutableState<String>,
    scope: kotlinx.coroutines.CoroutineScope, err: MutableState<String?>,
    token: () -> String, rv: MutableState<JsonObject?>,
) {
    if (body == null || body.size() == 0) { setNote(note, "Left for later — it is not saved until you decide"); return }
    // The raw Map type leaves the keys untyped, so they are turned into strings. Gson also reads
    // untyped JSON numbers in body as Double, so 5 arrives as 5.0.
    val m = Gson().fromJson(body, Map::class.java).mapKeys { it.key.toString() }
    sendExpense(scope, err, token, rv, id, m)
}

@Composable private fun choiceLabel(c: JsonObject) { Text(str(c, "label")) }

/**
 * The request carries only the category key, with the tapped option as its value.
 */
private fun categoryOption(id: Int, o: String, scope: kotlinx.coroutines.CoroutineScope, err: MutableState<String?>, token: () -> String, rv: MutableState<JsonObject?>) { sendExpense(scope, err, token, rv, id, mapOf("category" to o)) }
