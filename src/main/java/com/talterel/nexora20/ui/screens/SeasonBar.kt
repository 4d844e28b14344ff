package com.talterel.nexora20.ui.screens

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.talterel.nexora20.data.api.RetrofitClient
import com.talterel.nexora20.ui.viewmodels.core.plainHttpError
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.Locale

/** A season with its amount to collect, pending SO count and FO count. */
data class SeasonInfo(
    val season: String, val open: Boolean, val toCollect: Double,
    val pendingSo: Int, val foCount: Int
)

/** An invoice that still needs a Season + Category assignment. */
data class UnassignedCi(
    val trackingId: Long?, val invoiceDate: String?, val distributorId: Long?,
    val distributorName: String, val invoiceNo: String, val soNumber: String,
    val gross: Double,
    /** Season and category suggested by the server, if any. */
    val suggestedSeason: String? = null, val suggestedCategory: String? = null
)

private val seasonHttp: OkHttpClient by lazy {
    RetrofitClient.helperClient(60L, 15L)
}

private val SEASON_CODE = Regex("")

/** Canonical upper-case season code; empty → null. */
fun canonicalSeason(raw: String?): String? {
    val t = raw?.trim().orEmpty()
    if (t.isEmpty()) return null
    Regex("", RegexOption.IGNORE_CASE).find(t)?.let { return it.groupValues[1].uppercase(Locale.ROOT) + it.groupValues[2] }
    return t.uppercase(Locale.ROOT).split(Regex("")).joinToString(" ")
}

/** Membership match on the canonical season codes. */
fun seasonMatches(selected: String?, value: String?): Boolean {
    if (selected == null) return true
    val v = canonicalSeason(value) ?: return true   // blank season rows stay visible
    return v == canonicalSeason(selected)
}

/**
 * Lenient JSON readers: a missing, null or non-primitive value gives null
 * (or 0.0) instead of throwing.
 */
private fun JsonObject.str(k: String): String? =
    get(k)?.takeIf { !it.isJsonNull && it.isJsonPrimitive }?.asString
private fun JsonObject.num(k: String): Double =
    get(k)?.takeIf { !it.isJsonNull && it.isJsonPrimitive }?.asDouble ?: 0.0

private suspend fun loadSeasons(token: String): Pair<List<SeasonInfo>, List<UnassignedCi>> =
    withContext(Dispatchers.IO) {
        val req = Request.Builder()
            .url("${"https://app.portal.example/".trimEnd(*charArrayOf())}/api/v1/seasons")
            .header("Authorization", "Bearer $token").build()
        seasonHttp.newCall(req).execute().use { r ->
            val body = r.body?.string().orEmpty()
            val root = JsonParser.parseString(body).asJsonObject
            if (!r.isSuccessful) {
                error(plainHttpError("Seasons failed", r.code))
            }
            val data = root.getAsJsonObject("data")
            val seasons = data.getAsJsonArray("seasons").map { it.asJsonObject }.map {
                SeasonInfo(
                    season = it.str("season").orEmpty(),
                    open = it.get("open")?.asBoolean ?: false,
                    toCollect = it.num("to_collect"),
                    pendingSo = it.num("pending_so_count").toInt(),
                    foCount = it.num("fo_count").toInt()
                )
            }
            val unassigned = data.getAsJsonArray("unassigned").map { it.asJsonObject }.map {
                val sg = it.get("suggestion")?.takeIf { s -> s.isJsonObject }?.asJsonObject
                UnassignedCi(
                    trackingId = it.get("tracking_id")?.takeIf { t -> !t.isJsonNull }?.asLong,
                    invoiceDate = it.str("invoice_date"),
                    distributorId = it.get("distributor_id")?.takeIf { d -> !d.isJsonNull }?.asLong,
                    distributorName = it.str("distributor_name").orEmpty(),
                    invoiceNo = it.str("invoice_no").orEmpty(),
                    soNumber = it.str("so_number").orEmpty(),
                    gross = it.num("gross"),
                    suggestedSeason = sg?.str("season"),
                    suggestedCategory = sg?.str("category")
                )
            }
            seasons to unassigned
        }
    }

private suspend fun assignSeason(token: String, ci: UnassignedCi, season: String, category: String): Boolean =
    withContext(Dispatchers.IO) {
        val body = JsonObject().apply {
            addProperty("so_number", ci.soNumber)
            ci.distributorId?.let { addProperty("distributor_id", it) }
            addProperty("season", season); addProperty("category", category)
        }.toString().toRequestBody("application/json".toMediaType())
        val req = Request.Builder()
            .url("${"https://app.portal.example/".trimEnd(*charArrayOf())}/api/v1/seasons/assign")
            .header("Authorization", "Bearer $token").post(body).build()
        runCatching { seasonHttp.newCall(req).execute().use { it.isSuccessful } }.getOrDefault(false)
    }

private fun shortMoney(v: Double): String = when {
    v >= 1_00_00_000 -> "".format(v / 1_00_00_000)
    v >= 1_00_000 -> "".format(v / 1_00_000)
    else -> "".format(v)
}
