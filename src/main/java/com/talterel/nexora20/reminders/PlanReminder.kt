package com.talterel.nexora20.reminders

import android.content.Context
import com.talterel.nexora20.ui.plan.PlanStatus
import java.time.LocalDate
import java.time.LocalTime
import kotlin.math.abs
import kotlin.random.Random

/**
 * NEXORA renewal reminder — shown when a user's free trial or plan is ending.
 *
 * Display pacing:
 * - Each calendar day 2–3 random times (minutes of day, between 10:00 and
 *   20:00) are drawn, spaced at least 90 minutes apart, and persisted.
 * - Each check reports a showing as due when more of the day's slots have
 *   passed than have been shown.
 */
object PlanReminder {
    private const val PREFS = "plan_reminder"
    private const val KEY_DATE = "date"
    private const val KEY_SHOWN = "shown"
    private const val KEY_SLOTS = "slots"

    /** Show while this many days (or fewer) remain on the plan. */
    const val REMIND_DAYS = 7

    /** Remind only accounts not managed via a company that are in the final week of a trial/plan. */
    fun qualifies(st: PlanStatus?): Boolean =
        st != null && st.viaCompany != true &&
            (st.status == "trial" || st.status == "active") &&
            (st.daysLeft ?: Int.MAX_VALUE) <= REMIND_DAYS

    /**
     * Decide whether a showing is due right now; if so, record it and return
     * true (call it right before showing).
     */
    @Synchronized
    fun takeDueSlot(context: Context): Boolean {
        val prefs = context.applicationContext.getSharedPreferences(PREFS, 0)
        val today = LocalDate.now().toString()
        val saved = prefs.getString(KEY_SLOTS, null)?.split(',')?.mapNotNull { it.toIntOrNull() }
        // Saved slots are reused only on the day they were drawn. A new day, or a missing or
        // unparseable list, draws fresh slots and resets the shown count to 0.
        val keep = prefs.getString(KEY_DATE, null) == today && !saved.isNullOrEmpty()
        val slots = if (keep && saved != null) saved else randomSlots()
        val shown = if (keep) prefs.getInt(KEY_SHOWN, 0) else 0

        val time = LocalTime.now()
        val now = time.hour * 60 + time.minute
        // Missed slots fold into one showing. With slots 630, 800 and 1100, shown=1 and a check at
        // 13:30 (810): passed=2 > 1, so it is due and shown becomes 2.
        val passed = slots.count { it <= now }
        val due = passed > shown

        // This is written even when nothing is due, so the day's draw stays fixed across checks.
        prefs.edit()
            .putString(KEY_DATE, today)
            .putString(KEY_SLOTS, slots.joinToString(","))
            .putInt(KEY_SHOWN, if (due) passed else shown)
            .apply()
        return due
    }

    /** 2–3 sorted minutes-of-day between 10:00 and 20:00, at least 90 minutes apart. */
    private fun randomSlots(): List<Int> {
        // Gives 2 or 3.
        val count = Random.nextInt(2) + 2
        val slots = mutableListOf<Int>()
        while (slots.size < count) {
            // Gives 600..1199, which is 10:00 through 19:59.
            val m = Random.nextInt(600) + 600
            // A draw too close to an earlier slot is discarded and redrawn.
            if (slots.all { abs(it - m) >= 90 }) slots.add(m)
        }
        return slots.sorted()
    }

    /** (title, body) copy for the notification. */
    fun message(st: PlanStatus): Pair<String, String> {
        // A missing daysLeft reads as 0 and so produces "ends today".
        val d = st.daysLeft ?: 0
        val what = if (st.status == "trial") "Free trial" else "Your NEXORA plan"
        val title = if (d <= 0) "$what ends today" else "$what ends in $d day${if (d == 1) "" else "s"}"
        return title to "Enter your NEXORA activation code to keep using the app."
    }
}
