package com.talterel.nexora20.ui.hop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talterel.nexora20.ui.theme.NxOutlinedField

/** One report of the menu: its key, its name and the group it is listed under. */
data class HopReportEntry(val key: String, val name: String, val group: String)

/** Every report, in menu order, named from the search cards. */
val REPORTS: List<HopReportEntry> = REPORT_GROUPS.flatMap { (group, keys) ->
    keys.map { k -> HopReportEntry(k, REPORT_SEARCH.firstOrNull { it.first == k }?.second ?: reportLabel(k), group) }
}

/**
 * Reports home: a search over the report names and keywords, then every report by group. The
 * backend's [titles] name a report when they have it. A tap hands the key to [onOpen].
 */
@Composable
fun HopReportsHome(token: String, titles: Map<String, String>, onOpen: (String) -> Unit) {
    var q by remember { mutableStateOf("") }
    fun name(k: String) = titles[k] ?: REPORTS.firstOrNull { it.key == k }?.name ?: reportLabel(k)
    Column(Modifier.padding(horizontal = 4.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        NxOutlinedField(q, { q = it }, "Search reports", Modifier.fillMaxWidth())
        val terms = q.trim().lowercase().split(' ').filter { it.isNotBlank() }
        if (terms.isNotEmpty()) {
            REPORT_SEARCH.filter { (k, t, words) -> terms.all { "$k ${name(k)} $t $words".lowercase().contains(it) } }
                .forEach { (k, _, _) -> ReportLink(name(k)) { onOpen(k) } }
            return@Column
        }
        REPORT_GROUPS.forEach { (group, keys) ->
            HopGlassCard(contentPadding = 12.dp) {
                Text(group, color = RepColors.navy, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                keys.forEach { k -> ReportLink(name(k)) { onOpen(k) } }
            }
        }
    }
}

@Composable
private fun ReportLink(name: String, onClick: () -> Unit) {
    Text(name, Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 8.dp),
        style = MaterialTheme.typography.bodyMedium, color = RepColors.ink)
}
