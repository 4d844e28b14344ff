package com.talterel.nexora20.data.local

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.lang.reflect.Type

/**
 * Last successful API payloads for offline shell (My Day, PJP week, order lifecycle).
 * Stored under app private files, one directory per user.
 */
class OfflineSnapshotCache(context: Context) {

    /**
     * The application context is held, so no Activity is kept alive.
     */
    private val appContext = context.applicationContext
    private val gson = Gson()

    private data class Envelope(
        val savedAtMs: Long = 0L,
        val json: String? = null
    )

    private fun getRootDir(): File {
        val dir = File(appContext.filesDir, "offline_snapshots")
        dir.mkdirs()
        return dir
    }

    private fun userDir(userId: Long): File = File(getRootDir(), "u_$userId").apply { mkdirs() }

    /**
     * Any character outside letters, digits, dot, underscore and hyphen becomes underscore, so "a
     * b/c" maps to "a_b_c" and a key cannot leave the user directory.
     */
    private fun safeKey(key: String): String =
        key.trim().replace(Regex("[^a-zA-Z0-9._-]"), "_")

    fun save(userId: Long, key: String, value: Any) {
        // Non-positive user ids are ignored, so nothing is stored without a user.
        val uid = userId.takeIf { it > 0L } ?: return
        val k = safeKey(key)
        if (k.isBlank()) return
        try {
            // The payload is serialised to a string inside the envelope, so load decodes twice:
            // first the envelope, then the payload with the caller's type.
            val env = Envelope(savedAtMs = System.currentTimeMillis(), json = gson.toJson(value))
            val f = File(userDir(uid), "$k.json")
            f.writeText(gson.toJson(env))
        } catch (e: Exception) {
            Log.e(TAG, "save $key failed", e)
        }
    }

    /**
     * Reified T lets the full generic type, such as List<Foo>, reach Gson rather than an erased
     * class.
     */
    inline fun <reified T> load(userId: Long, key: String): T? =
        load(userId, key, object : TypeToken<T>() {}.type)

    fun <T> load(userId: Long, key: String, type: Type): T? {
        val uid = userId.takeIf { it > 0L } ?: return null
        val k = safeKey(key)
        if (k.isBlank()) return null
        try {
            val f = File(userDir(uid), "$k.json")
            // Missing files and files under 4 bytes count as no snapshot, without being parsed.
            if (!f.isFile || f.length() < 4L) return null
            val env = gson.fromJson(f.readText(), Envelope::class.java) ?: return null
            val payload = env.json ?: return null
            return gson.fromJson(payload, type)
        } catch (e: Exception) {
            Log.e(TAG, "load $key failed", e)
            return null
        }
    }

    companion object {
        private const val TAG = "OfflineSnap"

        const val MY_DAY = "my_day"
        fun pjpMonth(ym: String) = "pjp_month_$ym"

        const val PJP_WEEK = "pjp_week"
        const val ORDER_LIFECYCLE = "order_lifecycle"
        const val TODO_SUMMARY = "todo_summary"
        const val TODOS = "personal_todos"
        const val ORDER_MATCH_RUNS = "order_match_runs"
        fun orderMatchDetail(runId: Long) = "order_match_detail_$runId"
        const val FILLED_ORDERS = "filled_orders"
        const val PENDING_SO_ROLLUP = "pending_so_rollup"
        const val DISTRIBUTOR_PAYMENT_STATUS = "distributor_payment_status"

        const val CALL_LIST_BATCHES = "call_list_batches"

        const val DSR_BRANDS = "dsr_brands"

        const val DSR_CATEGORIES = "dsr_categories"

        const val DSR_LOW_STOCK = "dsr_low_stock"

        const val DSR_PLACEMENT = "dsr_placement"

        const val DSR_ISSUES = "dsr_issues"

        const val ARTICLES = "articles"

        fun dsrVisits(date: String) = "dsr_visits_$date"
    }
}
