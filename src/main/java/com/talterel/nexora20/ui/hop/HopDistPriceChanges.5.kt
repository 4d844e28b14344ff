package com.talterel.nexora20.ui.hop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject

private fun daysValue(days: MutableIntState) = days.intValue

/**
 * Writing intValue on a MutableIntState notifies Compose, so any composable that read it
 * recomposes. The other setters below do the same through value.
 */
private fun setDays(days: MutableIntState, value: Int) {
    days.intValue = value
}

private fun fieldValue(field: MutableState<String>) = field.value

private fun setField(field: MutableState<String>, value: String) {
    field.value = value
}

private fun searchQValue(searchQ: MutableState<String>) = searchQ.value

private fun setSearchQ(searchQ: MutableState<String>, value: String) {
    searchQ.value = value
}

private fun kindValue(kind: MutableState<String>) = kind.value

private fun setKind(kind: MutableState<String>, value: String) {
    kind.value = value
}

private fun dataValue(data: MutableState<JsonObject?>) = data.value

private fun setData(data: MutableState<JsonObject?>, value: JsonObject?) {
    data.value = value
}

private fun errValue(err: MutableState<String?>) = err.value

private fun setErr(err: MutableState<String?>, value: String?) {
    err.value = value
}

private fun reloadValue(reload: MutableIntState) = reload.intValue

private fun setReload(reload: MutableIntState, value: Int) {
    reload.intValue = value
}

private fun applyValue(apply: MutableState<JsonObject?>) = apply.value

private fun setApply(apply: MutableState<JsonObject?>, value: JsonObject?) {
    apply.value = value
}

/**
 * Stores the chosen count as given, with no range check or rounding.
 */
private fun onDaysOptionClick(n: Int, days: MutableIntState) {
    days.intValue = n
}

@Composable
private fun DaysOptionLabel(n: Int) {
    // Only 365 is shown as "1 year". Every other count, 1 included, prints as "n days", so 30
    // gives "30 days" and 1 gives "1 days".
    Text(if (n == 365) "1 year" else "$n days")
}

private fun onFieldOptionClick(k: String, field: MutableState<String>) {
    field.value = k
}

@Composable
private fun FieldOptionLabel(l: String) {
    Text(l)
}

/**
 * Takes the raw text unchanged, so an empty string clears the query rather than being ignored.
 */
private fun onSearchQueryChange(searchQ: MutableState<String>, it: String) {
    searchQ.value = it
}

private fun onKindOptionClick(k: String, kind: MutableState<String>) {
    kind.value = k
}

@Composable
private fun KindOptionLabel(l: String) {
    Text(l)
}

@Composable
private fun LabeledValue(l: String, c: Color, v: String) {
    // Label and value stack vertically, start-aligned, inside 10dp padding on every side.
    Column(Modifier.padding(10.dp), Arrangement.Top, Alignment.Start) {
        Text(l, style = MaterialTheme.typography.labelMedium)
        // An unspecified color falls back to the theme's onSurface color
        Text(
            v,
            style = MaterialTheme.typography.titleMedium,
            color = if (c != Color.Unspecified) c else MaterialTheme.colorScheme.onSurface,
            fontWeight = FontWeight.Bold,
        )
    }
}
