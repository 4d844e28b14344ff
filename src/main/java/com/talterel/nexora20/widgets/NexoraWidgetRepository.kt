package com.talterel.nexora20.widgets

import android.content.Context
import android.util.Log
import com.talterel.nexora20.NexoraAppGraph
import com.talterel.nexora20.data.api.RetrofitClient
import com.talterel.nexora20.data.model.PersonalTodo
import com.talterel.nexora20.data.model.PjpDay
import com.talterel.nexora20.data.repository.AuthRepository
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first

/**
 * Loads minimal data for Nexora home-screen widgets. Tokens are read from
 * [com.talterel.nexora20.data.local.TokenManager].
 */
object NexoraWidgetRepository {
    private const val TAG = "NexoraWidgetRepo"

    suspend fun loadTodoSnapshot(context: Context): TodoWidgetSnapshot = withContext(Dispatchers.IO) {
        try {
            val tm = NexoraAppGraph.tokenManager(context)
            val token = tm.peekAccessToken() ?: tm.accessToken.first()
            // Both a missing and a blank token show the signed-out state without a network call.
            if (token.isNullOrBlank()) {
                return@withContext TodoWidgetSnapshot(
                    signedIn = false,
                    headline = "Nexora To-Do",
                    lines = emptyList(),
                    error = "Sign in to Nexora to see tasks",
                )
            }
            val repo = AuthRepository(RetrofitClient.apiService)
            val resp = repo.listPersonalTodos(token, status = "pending")
            // A successful response without a body is treated as an empty list.
            if (!resp.isSuccessful || resp.body()?.success == false) {
                return@withContext TodoWidgetSnapshot(
                    signedIn = true,
                    headline = "Nexora To-Do",
                    lines = emptyList(),
                    error = "Couldn’t refresh tasks",
                )
            }
            // Sorts by priority rank, then due date, then title, and keeps the first six. Due
            // dates and titles compare as plain strings, and a missing value becomes "", so it
            // sorts ahead of any set value.
            val todos = resp.body()?.data?.todos.orEmpty()
                .sortedWith(
                    compareBy<PersonalTodo> { priorityRank(it.priority) }
                        .thenBy { it.dueDate.orEmpty() }
                        .thenBy { it.taskTitle.orEmpty() },
                )
                .take(6)
            val lines = todos.map { todo ->
                val title = todo.taskTitle?.trim().orEmpty().ifBlank { "Untitled" }
                // Blank fields and the default "normal" priority are left out, so a full line
                // reads like "Due X · Work · high".
                val meta = listOfNotNull(
                    todo.dueDate?.takeIf { it.isNotBlank() }?.let { "Due $it" },
                    todo.category?.takeIf { it.isNotBlank() },
                    todo.priority?.takeIf { it.isNotBlank() && !it.equals("normal", ignoreCase = true) },
                ).joinToString(" · ")
                TodoWidgetLine(title = title, meta = meta)
            }
            // The count is the number of tasks shown, capped at six, not the total pending on the
            // server.
            val headline = if (lines.isEmpty()) "No open tasks" else "${todos.size.coerceAtMost(6)} open · tap to open"
            TodoWidgetSnapshot(
                signedIn = true,
                headline = headline,
                lines = lines,
            )
        } catch (e: Exception) {
            Log.e(TAG, "todo widget load", e)
            // Any failure after sign-in, network included, keeps signedIn true and shows an
            // offline hint.
            TodoWidgetSnapshot(
                signedIn = true,
                headline = "Nexora To-Do",
                lines = emptyList(),
                error = "Offline — open app to sync",
            )
        }
    }

    suspend fun loadPjpSnapshot(context: Context): PjpWidgetSnapshot = withContext(Dispatchers.IO) {
        try {
            val tm = NexoraAppGraph.tokenManager(context)
            val token = tm.peekAccessToken() ?: tm.accessToken.first()
            if (token.isNullOrBlank()) {
                return@withContext PjpWidgetSnapshot(
                    signedIn = false,
                    headline = "Nexora PJP",
                    rangeLabel = "Mon – Sun",
                    days = emptyList(),
                    error = "Sign in to Nexora to see this week",
                )
            }
            val repo = AuthRepository(RetrofitClient.apiService)
            val resp = repo.getPjpWeek(token, 0)
            // A successful response without a body is treated as an empty week.
            if (!resp.isSuccessful || resp.body()?.success == false) {
                return@withContext PjpWidgetSnapshot(
                    signedIn = true,
                    headline = "This week’s PJP",
                    rangeLabel = "Mon – Sun",
                    days = emptyList(),
                    error = "Couldn’t refresh PJP",
                )
            }
            val week = resp.body()?.data
            val dayFmt = DateTimeFormatter.ofPattern("EEE", Locale.ENGLISH)
            val dateFmt = DateTimeFormatter.ofPattern("d MMM", Locale.ENGLISH)
            // If either bound is missing or unparseable, the range falls back to the generic "Mon
            // – Sun".
            val wStart = week?.startDate?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
            val wEnd = week?.endDate?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
            val weekRange = if (wStart != null && wEnd != null) {
                "${wStart.format(dateFmt)} – ${wEnd.format(dateFmt)}"
            } else {
                "Mon – Sun"
            }
            val days = week?.days.orEmpty().map { day ->
                PjpWidgetDayLine(
                    dayLabel = formatDayLabel(day, dayFmt),
                    place = placeLabel(day),
                )
            }
            // The server's plannedDays wins when present. Otherwise only days with a real place
            // count: seven days with five places and two weekends gives 5. A place literally named
            // "Weekend" also counts as unplanned.
            val planned = week?.plannedDays ?: days.count { it.place !in setOf("Not planned", "Weekend", "Holiday", "Leave") }
            val headline = "This week · $planned planned"
            PjpWidgetSnapshot(
                signedIn = true,
                headline = headline,
                rangeLabel = weekRange,
                days = days,
            )
        } catch (e: Exception) {
            Log.e(TAG, "pjp widget load", e)
            PjpWidgetSnapshot(
                signedIn = true,
                headline = "Nexora PJP",
                rangeLabel = "Mon – Sun",
                days = emptyList(),
                error = "Offline — open app to sync",
            )
        }
    }

    /**
     * Unknown, null and "normal" priorities rank 2, so they sort after medium but ahead of low,
     * e.g. urgent, medium, normal, low.
     */
    private fun priorityRank(priority: String?): Int = when (priority?.lowercase(Locale.US)) {
        "urgent", "high" -> 0
        "medium" -> 1
        "low" -> 3
        else -> 2
    }

    private fun formatDayLabel(day: PjpDay, dayFmt: DateTimeFormatter): String {
        // A missing or unparseable plan date shows as "—" instead of failing the whole widget.
        return day.planDate?.let { runCatching { LocalDate.parse(it) }.getOrNull()?.format(dayFmt) } ?: "—"
    }

    private fun placeLabel(day: PjpDay): String {
        val place = day.placeToVisit?.trim().orEmpty()
        val date = day.planDate?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
        // ISO day numbers run from 1 for Monday to 7 for Sunday, so 6 and 7 are Saturday and
        // Sunday. An unparseable date is never a weekend.
        val isWeekend = date?.dayOfWeek?.value?.let { it >= 6 } ?: false
        return when {
            // Holiday and leave win over any typed place, and a typed place wins over the weekend
            // default.
            place.equals("Holiday", ignoreCase = true) || day.dayType == "holiday" -> "Holiday"
            place.equals("Leave", ignoreCase = true) || day.dayType == "leave" -> "Leave"
            place.isNotBlank() -> place
            isWeekend -> "Weekend"
            else -> "Not planned"
        }
    }
}
