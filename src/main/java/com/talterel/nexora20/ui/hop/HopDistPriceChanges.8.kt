package com.talterel.nexora20.ui.hop

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.abs

// Runs after "Use this price": closes the dialog, triggers a reload and clears the busy flag.
private suspend fun saveTask(token: String, a: JsonObject, apply: MutableState<JsonObject?>, reload: MutableIntState, err: MutableState<String?>, busy: MutableState<Boolean>) {
    // Clearing apply closes the dialog before busy drops. Bumping the counter is what triggers the
    // reload.
    apply.value = null
    reload.intValue++
    busy.value = false
}

private fun drawDot(col: Color, s: DrawScope) { s.drawCircle(col) }

@Composable private fun PctChangeText(pct: Double, col: Color) {
    // The arrow carries the sign, so abs drops the minus: -3.5 shows "▼ 3.5%". Zero counts as a
    // rise.
    Text((if (pct >= 0) "▲ " else "▼ ") + "${abs(pct)}%", style = MaterialTheme.typography.labelMedium, color = col, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp))
}

@Composable private fun PriceDetailText(a: JsonObject) {
    Text(a.s("name") + ": " + rs(a.d("selling_price")) + " → " + rs(a.d("suggested_selling_price")) + ". This keeps your margin near ${a.d("old_margin_pct")}%. New bills will use it; old bills stay as they are.")
}

// The dialog can only be dismissed while no save is running.
private fun dismissPriceDialog(busy: MutableState<Boolean>, apply: MutableState<JsonObject?>) {
    if (!busy.value) apply.value = null
}

@Composable private fun SaveButton(scope: kotlinx.coroutines.CoroutineScope, token: String, a: JsonObject, busy: MutableState<Boolean>, apply: MutableState<JsonObject?>, reload: MutableIntState, err: MutableState<String?>) {
    // Busy is set before launching, so the button disables on this click and a second tap cannot
    // start another save.
    TextButton(onClick = remember(scope, token, a) { {
        busy.value = true
        scope.launch { saveTask(token, a, apply, reload, err, busy) }
    } }, enabled = !busy.value) { Text(if (busy.value) "Saving…" else "Use this price") }
}

@Composable private fun CancelButton(apply: MutableState<JsonObject?>, busy: MutableState<Boolean>) {
    // Cancel is disabled while saving, the same rule dismissPriceDialog applies.
    TextButton(onClick = remember { { apply.value = null } }, enabled = !busy.value) { Text("Cancel") }
}
