package com.talterel.nexora20.reminders

import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.lifecycleScope
import com.talterel.nexora20.NexoraAppGraph
import com.talterel.nexora20.data.api.RetrofitClient
import com.talterel.nexora20.data.model.ApiResponse
import com.talterel.nexora20.data.model.PersonalTodo
import com.talterel.nexora20.data.repository.AuthRepository
import com.talterel.nexora20.ui.theme.Nexora20Theme
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first
import retrofit2.Response

/**
 * Lets the user choose 30m / 1h / tomorrow morning / custom date+time for a to-do reminder
 * and calls the snooze API.
 */
class TodoSnoozeActivity : ComponentActivity() {
    @OptIn(ExperimentalMaterial3Api::class)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra reads as -1, so any id that is not positive closes the activity before
        // any UI is shown.
        val todoId = intent.getLongExtra("todo_id", -1L)
        val title = intent.getStringExtra("todo_title").orEmpty()
        if (todoId <= 0L) {
            finish()
            return
        }
        setContent {
            Nexora20Theme {
                var customOpen by androidx.compose.runtime.remember { mutableStateOf(false) }
                var datePickerOpen by androidx.compose.runtime.remember { mutableStateOf(false) }
                var pickDate by androidx.compose.runtime.remember { mutableStateOf(java.time.LocalDate.now()) }

                // The activity is only this dialog, so dismissing it ends the activity.
                Dialog(onDismissRequest = { finish() }) {
                    Surface(tonalElevation = 4.dp) {
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(20.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            Text(
                                "Remind Later",
                                style = MaterialTheme.typography.titleMedium,
                                fontWeight = FontWeight.Bold,
                            )
                            Text(
                                if (title.isNotBlank()) title else "To-Do #$todoId",
                                style = MaterialTheme.typography.bodyMedium,
                            )
                            Button(
                                onClick = { snoozePreset(todoId, "30m") },
                                modifier = Modifier.fillMaxWidth(),
                            ) { Text("In 30 minutes") }
                            Button(
                                onClick = { snoozePreset(todoId, "1h") },
                                modifier = Modifier.fillMaxWidth(),
                            ) { Text("In 1 hour") }
                            Button(
                                onClick = { snoozePreset(todoId, "tomorrow_morning") },
                                modifier = Modifier.fillMaxWidth(),
                            ) { Text("Tomorrow morning (9:00)") }
                            OutlinedButton(
                                onClick = { datePickerOpen = true },
                                modifier = Modifier.fillMaxWidth(),
                            ) { Text("Custom date & time…") }
                            TextButton(onClick = { finish() }) { Text("Cancel") }
                        }
                    }
                }

                if (datePickerOpen) {
                    val zone = ZoneOffset.UTC
                    // The picker is seeded with UTC midnight of pickDate, as the picker expects.
                    val initialMs = pickDate.atStartOfDay(zone).toInstant().toEpochMilli()
                    val dateState = rememberDatePickerState(initialSelectedDateMillis = initialMs)
                    DatePickerDialog(
                        onDismissRequest = { datePickerOpen = false },
                        confirmButton = {
                            TextButton(
                                onClick = {
                                    val selectedMs = dateState.selectedDateMillis
                                    if (selectedMs != null) {
                                        // The selection is mapped back to a LocalDate through the
                                        // same zone. A null selection keeps the picker open.
                                        pickDate = Instant.ofEpochMilli(selectedMs).atZone(zone).toLocalDate()
                                        datePickerOpen = false
                                        // Closing the date picker and opening the time picker
                                        // happen in one click, so only one of the two dialogs
                                        // shows at a time.
                                        customOpen = true
                                    }
                                },
                            ) { Text("Next") }
                        },
                        dismissButton = {
                            TextButton(onClick = { datePickerOpen = false }) { Text("Cancel") }
                        },
                    ) { DatePicker(state = dateState) }
                }

                if (customOpen) {
                    // The time picker always starts at 09:00 in 24-hour mode, whatever date was
                    // chosen.
                    val timeState = rememberTimePickerState(initialHour = 9, initialMinute = 0, is24Hour = true)
                    AlertDialog(
                        onDismissRequest = { customOpen = false },
                        confirmButton = {
                            TextButton(
                                onClick = {
                                    customOpen = false
                                    val zone = ZoneId.systemDefault()
                                    val chosen = pickDate.atTime(timeState.hour, timeState.minute)
                                    val localDt = chosen.atZone(zone)
                                    val iso = localDt.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)
                                    snoozeCustom(todoId, iso)
                                },
                            ) { Text("Snooze") }
                        },
                        dismissButton = {
                            TextButton(onClick = { customOpen = false }) { Text("Cancel") }
                        },
                        text = { TimePicker(state = timeState) },
                    )
                }
            }
        }
    }

    private fun snoozePreset(todoId: Long, preset: String) {
        // A preset sends only snoozePreset, with no reminderDatetime.
        runSnooze(todoId) { token ->
            AuthRepository(RetrofitClient.apiService).snoozePersonalTodo(
                token = token,
                id = todoId,
                preset = preset,
            )
        }
    }

    /**
     * reminderDatetime is an ISO-8601 local time with the device offset, such as a 09:00 pick in a
     * +05:30 zone ending in "T09:00:00+05:30".
     */
    private fun snoozeCustom(todoId: Long, reminderDatetime: String) {
        runSnooze(todoId) { token ->
            AuthRepository(RetrofitClient.apiService).snoozePersonalTodo(
                token = token,
                id = todoId,
                reminderDatetime = reminderDatetime,
            )
        }
    }

    /**
     * Runs the snooze call with an access token. On success it reschedules the local alarm from
     * the server's reply, then reports the outcome and closes.
     */
    private fun runSnooze(
        todoId: Long,
        call: suspend (String) -> Response<ApiResponse<PersonalTodo>>,
    ) {
        // The request and token lookup run on the IO dispatcher. Being in lifecycleScope, the work
        // is cancelled if the activity is destroyed first.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val tm = NexoraAppGraph.tokenManager(applicationContext)
                // A cached token is used when present. Otherwise this waits for the first value of
                // the token flow, which may itself be null.
                val token = tm.peekAccessToken() ?: tm.getAccessToken().first()
                if (token == null) {
                    // Toast and finish() must run on the main thread, so the work switches back
                    // from IO.
                    withContext(Dispatchers.Main) {
                        Toast.makeText(
                            this@TodoSnoozeActivity,
                            "Please sign in again",
                            Toast.LENGTH_SHORT,
                        ).show()
                        finish()
                    }
                    return@launch
                }
                val resp = call(token)
                val updated = resp.body()
                // Success needs both an HTTP 2xx status and success == true in the body. A 2xx
                // reply with a false flag falls into the failure branch.
                if (resp.isSuccessful && updated?.success == true) {
                    val todo = updated.data
                    // Cancel stale alarm and reschedule with new server datetime
                    TodoReminderScheduler.cancel(applicationContext, todoId)
                    val triggerAt = TodoReminderScheduler.parseReminderMillis(todo?.reminderDatetime)
                    // The new alarm is keyed by the id the server returned, while the cancel above
                    // used the id that was requested.
                    if (todo?.id != null && triggerAt != null) {
                        TodoReminderScheduler.schedule(
                            applicationContext,
                            todoId = todo.id,
                            title = todo.taskTitle ?: "",
                            triggerAtMillis = triggerAt,
                        )
                    }
                    withContext(Dispatchers.Main) {
                        Toast.makeText(
                            this@TodoSnoozeActivity,
                            "Reminder snoozed",
                            Toast.LENGTH_SHORT,
                        ).show()
                        finish()
                    }
                } else {
                    // The server's error message is shown when the body carries one. An unparsed
                    // error body gives null here, which falls back to the generic text.
                    val msg = updated?.error?.message ?: "Snooze failed"
                    withContext(Dispatchers.Main) {
                        Toast.makeText(this@TodoSnoozeActivity, msg, Toast.LENGTH_SHORT).show()
                        finish()
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    Toast.makeText(
                        this@TodoSnoozeActivity,
                        e.message ?: "Snooze failed",
                        Toast.LENGTH_SHORT,
                    ).show()
                    finish()
                }
            }
        }
    }
}
