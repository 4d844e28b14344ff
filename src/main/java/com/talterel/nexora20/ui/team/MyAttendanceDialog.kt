package com.talterel.nexora20.ui.team

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.talterel.nexora20.R
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * The employee's own attendance log, a month at a time: each day's mark and hours. Tapping a day
 * asks for a change of it (a note and an approver), sent for approval.
 */
@Composable
fun MyAttendanceDialog(token: String, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    val month = remember { mutableStateOf(LocalDate.now().withDayOfMonth(1)) }
    val sheet = remember { mutableStateOf<AttendanceSheet?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val asking = remember { mutableStateOf<AttendanceDay?>(null) }
    val done = remember { mutableStateOf<String?>(null) }
    val sending = remember { mutableStateOf(false) }

    LaunchedEffect(month.value) {
        sheet.value = null; error.value = null
        myAttendanceDialogLoad(token, month, sheet, error)
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.att_close)) } },
        title = { Text(stringResource(R.string.att_log)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    TextButton(onClick = { month.value = month.value.minusMonths(1) }) { Text("‹") }
                    Text(
                        YearMonth.from(month.value).format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.ENGLISH)),
                        Modifier.weight(1f), fontWeight = FontWeight.SemiBold,
                    )
                    // No months after the current one.
                    TextButton(
                        enabled = month.value.isBefore(LocalDate.now().withDayOfMonth(1)),
                        onClick = { month.value = month.value.plusMonths(1) },
                    ) { Text("›") }
                }
                done.value?.let { Text(it, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall) }
                error.value?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
                val me = sheet.value?.people?.firstOrNull()
                when {
                    sheet.value == null && error.value == null -> Text(stringResource(R.string.att_loading))
                    me == null || me.days.isEmpty() -> Text(stringResource(R.string.att_s_none))
                    else -> Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState())) {
                        me.days.forEach { day ->
                            Row(
                                Modifier.fillMaxWidth().clickable { asking.value = day }.padding(vertical = 6.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Column(Modifier.weight(1f)) {
                                    Text(dayLabel(day.date), fontWeight = FontWeight.SemiBold)
                                    day.note?.takeIf { it.isNotBlank() }?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                                }
                                Text("${dayMark(day.status)} · ${hoursText(day.hours)} h", style = MaterialTheme.typography.bodySmall)
                            }
                        }
                    }
                }
            }
        },
    )

    asking.value?.let { day ->
        DayRequestDialog(
            title = stringResource(R.string.att_req_change) + " · " + dayLabel(day.date),
            warning = "",
            ctaLabel = stringResource(R.string.att_req_send),
            busy = sending.value,
            onDismiss = { asking.value = null },
            onSend = { note, approver ->
                sending.value = true; error.value = null
                scope.launch { myAttendanceDialogRequestDay(token, day, note, approver, asking, done, month, sheet, error, sending) }
            },
        )
    }
}

/** A day's mark by its status code; an unknown code is shown as it is. */
@Composable
private fun dayMark(status: String): String = when (status) {
    "p" -> stringResource(R.string.att_d_p)
    "h" -> stringResource(R.string.att_d_h)
    "a" -> stringResource(R.string.att_d_a)
    "noend" -> stringResource(R.string.att_d_noend)
    "pend" -> stringResource(R.string.att_d_pend)
    "today" -> stringResource(R.string.att_d_today)
    "" -> stringResource(R.string.att_d_none)
    else -> status
}
