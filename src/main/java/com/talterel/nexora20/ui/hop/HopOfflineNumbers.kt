package com.talterel.nexora20.ui.hop

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.talterel.nexora20.NexoraAppGraph
import com.talterel.nexora20.data.api.HopFirm
import com.talterel.nexora20.ui.update.ActiveUi
import org.json.JSONObject

/**
 * Offline-mode document numbers, kept per active UI and firm. Each document
 * type has a series stored as `base` plus a `next` counter; numbers are
 * `base + next`. Series are pulled from
 * `/api/v1/hop/party-transactions/offline-series`, and a local fallback
 * series is created when none is stored for a type.
 */
object HopOfflineNumbers {

    /**
     * Stored series survive restarts and are keyed per active UI and firm.
     */
    private const val PREFS = "hop_offline_numbers"
    /**
     * Switching either the UI or the firm switches to a separate set of series.
     */
    private fun key() = "${ActiveUi.current}|${HopFirm.current}"

    private fun prefs(ctx: Context) = ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun load(ctx: Context): JsonObject = try {
        // A missing or unparseable stored value reads as empty, so every type falls back to a
        // fresh local series.
        JsonParser.parseString(prefs(ctx).getString(key(), null) ?: "{}").asJsonObject
    } catch (_: Throwable) { JsonObject() }

    /** Pulls this staff's current series from the server. When a stored
     *  series has the same `base`, the higher `next` counter is kept.
     *  Failures are ignored. */
    suspend fun refresh(ctx: Context, token: String) {
        runCatching { HopJsonApi.get(token, "/api/v1/hop/party-transactions/offline-series").asJsonObject }
            .onSuccess { root ->
                synchronized(this) {
                    val obj = load(ctx)
                    val series = root.getAsJsonObject("series") ?: return@synchronized
                    for ((type, v) in series.entrySet()) {
                        val incoming = v.asJsonObject
                        val current = obj.getAsJsonObject(type)
                        // A different base replaces the stored series outright. With the same
                        // base, stored next 7 and incoming next 5 keep 7, so issued numbers are
                        // not reused.
                        if (current != null && current["base"]?.asString == incoming["base"].asString) {
                            incoming.addProperty("next", maxOf(incoming["next"].asInt, current["next"].asInt))
                        }
                        obj.add(type, incoming)
                    }
                    prefs(ctx).edit().putString(key(), obj.toString()).apply()
                }
            }
    }

    // ── Local fallback series ──────
    // Built from the JWT's user_id (or sub) when no series is stored for a
    // document type.

    private fun localCode(ctx: Context): String = try {
        val jwt = NexoraAppGraph.tokenManager(ctx).peekAccessToken().orEmpty()
        // The payload is the second dot-separated JWT segment, base64url without padding.
        val payload = jwt.split('.')[1]
        // Any failure here, including a missing token, yields the bare code "U".
        val json = JSONObject(String(Base64.decode(payload, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)))
        val uid = json.optString("user_id").ifBlank { json.optString("sub") }
        "U" + uid.filter { it.isLetterOrDigit() }.take(8)
    } catch (_: Throwable) { "U" }

    /**
     * A newly created series is only persisted if the caller saves the object, which peek never
     * does.
     */
    private fun entry(ctx: Context, all: JsonObject, txnType: Int): JsonObject =
        all.getAsJsonObject(txnType.toString()) ?: run {
            val created = JsonObject().apply {
                // For example, user_id "ab-12" and type 3 give base "OFF/Uab12-3-", so the first
                // number is "OFF/Uab12-3-1".
                addProperty("base", "OFF/${localCode(ctx)}-$txnType-")
                addProperty("next", 1)
            }
            all.add(txnType.toString(), created)
            created
        }

    /** Next number if one were issued now — not consumed. */
    fun peek(ctx: Context, txnType: Int): String = synchronized(this) {
        val obj = load(ctx)
        val e = entry(ctx, obj, txnType)
        "${e["base"].asString}${e["next"].asInt}"
    }

    /** Issues the next number and burns it, creating a local series if none exists. */
    fun next(ctx: Context, txnType: Int): String = synchronized(this) {
        val obj = load(ctx)
        val e = entry(ctx, obj, txnType)
        val n = e["next"].asInt
        // The counter is advanced and saved before the number is returned.
        e.addProperty("next", n + 1)
        prefs(ctx).edit().putString(key(), obj.toString()).apply()
        "${e["base"].asString}$n"
    }

    /** Put a number back — only honoured when it is the most recently
     *  issued one. */
    fun giveBack(ctx: Context, txnType: Int, number: String) = synchronized(this) {
        val obj = load(ctx)
        val e = obj.getAsJsonObject(txnType.toString()) ?: return@synchronized
        val n = e["next"].asInt
        // With next 5 only "…4" is accepted, and next becomes 4. Older numbers stay used.
        if (number == "${e["base"].asString}${n - 1}") {
            e.addProperty("next", n - 1)
            prefs(ctx).edit().putString(key(), obj.toString()).apply()
        }
    }
}
