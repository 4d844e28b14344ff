package com.talterel.nexora20.data.api

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/** Caches the logged-in user's designation ("Owner", "ASM", "Manager"…)
 *  so screens can decide rank-gated access without re-probing the backend.
 *
 *  Staleness guard: the cached value is tagged with the user id it was
 *  saved for ([forUser]), so a designation left over from a previous login
 *  is never reported for a different user. */
object MyDesignation {
    private const val PREFS = "nexora_my_designation"

    /** User id the cached designation belongs to; null = nothing saved yet. */
    @Volatile
    var forUser: Long? = null
        private set

    /** Current designation; "" until the first sync lands. */
    val value: MutableState<String> = mutableStateOf("")

    fun load(ctx: Context) {
        val p = ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A missing "last" reads as -1, and any negative id is treated as no saved user.
        val uid = p.getLong("last", -1L).takeIf { it >= 0 }
        forUser = uid
        value.value = uid?.let { p.getString("u$it", "") ?: "" } ?: ""
    }

    fun save(ctx: Context, userId: Long?, text: String) {
        // With a null userId, memory is updated but nothing is written, and of() then returns ""
        // for every id.
        forUser = userId
        value.value = text.trim()
        if (userId != null) {
            ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString("u$userId", text.trim()).putLong("last", userId).apply()
        }
    }

    /** Designation for [userId]; known only for the user it was saved for,
     *  "" for anyone else. */
    fun of(userId: Long?): String =
        if (userId != null && userId == forUser) value.value else ""
}
