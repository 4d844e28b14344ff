package com.talterel.nexora20.ui.hop

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.google.gson.JsonElement

// Number of report rows revealed per "show more" step.
const val ReportsPageSize = 200

fun queryText(query: MutableState<String>): String = query.value

fun setQueryText(query: MutableState<String>, value: String) {
    query.value = value
}

fun shownCount(shown: MutableState<Int>): Int = shown.value

fun setShownCount(shown: MutableState<Int>, value: Int) {
    shown.value = value
}

fun valueText(it: Map.Entry<String, JsonElement>): CharSequence = it.value.asString

/**
 * A new query resets the count to one page, so each new filter starts from its first 200 rows.
 */
fun onQueryChanged(query: MutableState<String>, shown: MutableState<Int>, q: String) {
    setQueryText(query, q)
    setShownCount(shown, ReportsPageSize)
}

fun onShowMore(shown: MutableState<Int>) {
    // Grows by one page per call, e.g. 200 to 400.
    setShownCount(shown, shownCount(shown) + ReportsPageSize)
}

@Composable
fun RowScope.ShowMoreLabel(left: Int) {
    // Caps the label at the rows left, e.g. 50 remaining shows "Show 50 more".
    Text("Show " + kotlin.math.min(ReportsPageSize, left) + " more")
}

fun onShowAll(rows: List<*>, shown: MutableState<Int>) {
    setShownCount(shown, rows.size)
}

@Composable
fun RowScope.ShowAllLabel(rows: List<*>) {
    Text("Show all (" + rows.size + ")")
}
