package com.talterel.nexora20.data.api

import android.content.Context
import android.util.Base64
import androidx.compose.runtime.mutableStateOf
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.talterel.nexora20.data.model.HopLedgerKind
import com.talterel.nexora20.ui.hop.HopOffline
import java.io.File
import java.io.IOException
import java.net.ConnectException
import java.net.UnknownHostException
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import okio.Buffer
import org.json.JSONObject

/**
 * No-internet lifeline for Nexora HOP.
 *
 * • GETs that succeed are saved to this phone.
 * • When a GET fails with an I/O error (no connection), the last saved copy is
 *   returned so the app still OPENS and shows your saved data.
 * • Writes made while offline are queued with HopOffline and answered with a
 *   placeholder success; queued writes are drawn over later responses.
 *
 *  – Saved copies are keyed by user, request headers and URL.
 */
object HopOfflineCache {

    private const val DIR = "hop_offline_cache"
    private const val MAX_BYTES = 3_145_728L   // 3 MB
    @Volatile private var dir: File? = null
    @Volatile private var app: Context? = null
    /** Non-null while the app is showing SAVED data because there's no internet.
     *  Holds the time label of the saved copy. */
    val showingSavedFrom = mutableStateOf<String?>(null)

    fun init(ctx: Context) {
        val d = File(ctx.applicationContext.filesDir, DIR).apply { mkdirs() }
        dir = d; app = ctx.applicationContext
        // Start watching connectivity for the offline queue.
        HopOffline.watchNetwork(ctx.applicationContext)
    }

    /** Paths that need the live server; writes to them are never queued. */
    private val NEEDS_NET = listOf(
        "read-photo",
        "match-photo", "voice-draft", "scan-check", "gstin", "/price-list/read", "/import/", "/bulk/",
        "offline-series", "/backups", "/restore", "/wipe", "/from-sheet", "insights", "/login", "/auth",
        "preview", "-import/", "verify-data", "-check", "check-", "/checks",
        "/wa/check", "catalogue/check", "permissions/check", "/export"
    )

    private fun isWrite(req: Request) =
        req.method in setOf("POST", "PATCH", "PUT", "DELETE") && req.url.encodedPath.startsWith("/api/v1/hop/")

    private fun needsNet(path: String) = NEEDS_NET.any { it in path }

    /** Bill and note creation: never queued by this interceptor and always sent
     *  to the network, even when offline. */
    private fun ownQueue(req: Request): Boolean {
        val p = req.url.encodedPath.trimEnd('/')
        return req.method == "POST" && (p == "/api/v1/hop/party-transactions" || p == "/api/v1/hop/notes")
    }

    /** A label for one queued write, built from the path and the method. */
    private fun describe(method: String, path: String): String {
        val p = path.substringBefore('?').removePrefix("/api/v1/hop/").trimEnd('/')
        val seg = p.split('/').filter { it.isNotBlank() }
        val what = when (seg.firstOrNull()) {
            "party-transactions" -> "bill"
            "products" -> "item"
            "customers" -> "party"
            "vendors" -> "supplier"
            "notes" -> "note"
            else -> seg.filter { s -> s.none { it.isDigit() } }.joinToString(" ").replace('-', ' ')
                .ifBlank { "change" }
        }
        val verb = when {
            seg.lastOrNull() == "cancel" -> "Cancel"
            method == "DELETE" -> "Delete"
            method == "POST" && seg.size == 1 -> "New"
            method == "POST" -> "Save"
            else -> "Edit"
        }
        val n = seg.firstOrNull { it.isNotEmpty() && it.all { c -> c.isDigit() } }?.let { " (" + it + ")" } ?: ""
        return "$verb $what$n"
    }

    private fun queueWrite(ctx: Context, req: Request): Response {
        val buf = Buffer().also { req.body?.writeTo(it) }
        if (buf.size <= 6_291_456L) {
            // Path plus query, so the overlay can match this write to the screen it was made on.
            val path = req.url.encodedPath + (req.url.encodedQuery?.let { "?$it" } ?: "")
            val what = describe(req.method, path)
            HopOffline.enqueueRaw(
                ctx, req.method, path, buf.readByteArray(),
                req.body?.contentType()?.toString(),
                what,
                // Which firm/screen this was taken on — so it only auto-applies
                // when that same screen asks again.
                req.header("X-Hop-Firm"), req.header("X-Nexora-UI")
            )
            val fake = "{\"success\":true,\"queued_offline\":true,\"data\":{\"queued_offline\":true}}"
            return Response.Builder().request(req).protocol(Protocol.HTTP_1_1)
                .code(200).message("OK (kept offline)").header("X-Nexora-Offline-Queued", "1")
                .body(fake.toResponseBody("application/json".toMediaType())).build()
        }
        // Very large payload: do not queue it and falsely tell the caller that it was saved.
        throw IOException("No internet — this is too big to keep on the phone. Try again when online.")
    }

    /** Writes that carry firm data queue while offline; everything else is sent live. */
    private fun writeOrQueue(chain: okhttp3.Interceptor.Chain, req: Request): Response {
        val ctx = app ?: return chain.proceed(req)
        val path = req.url.encodedPath
        val isReplay = req.header("X-Nexora-Replay") != null
        // Queue ONLY writes that are NOT a replay from the queue, not bill/note
        // creation, and not one we already know needs the live server.
        val canQueue = !isReplay && !ownQueue(req) && !needsNet(path)

        if (HopOffline.isOnline(ctx) || (isReplay || ownQueue(req))) {
            // Sent live; a connection or DNS failure queues the write when allowed.
            return try {
                chain.proceed(req)
            } catch (e: UnknownHostException) {
                if (canQueue) queueWrite(ctx, req) else throw e
            } catch (e: ConnectException) {
                if (canQueue) queueWrite(ctx, req) else throw e
            }
        }
        // Definitely offline (OS knows best).
        if (canQueue) return queueWrite(ctx, req)
        throw IOException("No internet — this needs internet. Try again when online.")
    }

    // ── OFFLINE OVERLAY: draw what the accountant just did, before the server knows ──
    // Every response is overlaid with the queued writes made on that same screen, so
    // a change made offline shows before the server has it.
    //
    // Pure best-effort: anything that doesn't parse comes back unchanged. Restricted to
    // the SAME firm + screen that queued it, so one business can never see another's.

    private fun overlay(req: Request, json: String): String {
        val ctx = app ?: return json
        val mine = HopOffline.items(ctx).mapNotNull { it.asJsonObject }.filter {
            it["method"] != null && it["raw"] != null
                && (it["firm"]?.asString.orEmpty() == (req.header("X-Hop-Firm") ?: it["firm"]?.asString.orEmpty()))
                && (it["ui"]?.asString.orEmpty() == (req.header("X-Nexora-UI") ?: it["ui"]?.asString.orEmpty()))
        }
        if (mine.isEmpty()) return json
        val screen = req.url.encodedPath.trimEnd('/')

        // Decode a queued write's JSON body, if it was one.
        fun bodyJson(w: JsonObject): JsonObject? {
            if (!(w["ctype"]?.asString ?: "").contains("json")) return null
            return runCatching {
                JsonParser.parseString(String(Base64.decode(w["raw"].asString, Base64.NO_WRAP), Charsets.UTF_8)).asJsonObject
            }.getOrNull()
        }
        // The id of a row, if it has one.
        fun idOf(o: JsonObject): String? = o["id"]?.takeUnless { it.isJsonNull }?.asString

        fun patch(row: JsonObject, w: JsonObject) {
            val wp = w["path"].asString.substringBefore('?').trimEnd('/')
            when {
                // Cancel stores no bill body, so apply its fixed, known outcome.
                wp.endsWith("/cancel") -> {
                    row.addProperty("status_text", "Cancelled")
                    row.addProperty("balance_amount", 0)
                }
                else -> bodyJson(w)?.entrySet()?.forEach {
                    if (it.key != "id") row.add(it.key, it.value)
                }
            }
            row.addProperty("offline_pending", true)
        }

        val root = runCatching { JsonParser.parseString(json).asJsonObject }.getOrNull() ?: return json
        val data = root["data"] ?: return json
        when {
            data.isJsonArray -> {
                val arr = data.asJsonArray
                val out = JsonArray()
                // A row with a queued DELETE on THIS screen is dropped and not touched;
                // other rows get their queued writes merged in.
                for (el in arr) {
                    val row = el.takeIf { it.isJsonObject }?.asJsonObject
                    val ownWrites = row?.let { idOf(it) }?.let { rid ->
                        mine.filter { w ->
                            val wp = w["path"].asString.substringBefore('?').trimEnd('/')
                            wp == "$screen/$rid" || wp.startsWith("$screen/$rid/")
                        }
                    } ?: emptyList()
                    val deletedHere = ownWrites.any {
                        it["method"].asString == "DELETE" &&
                        it["path"].asString.substringBefore('?').trimEnd('/') == "$screen/${idOf(row!!)}" }
                    if (deletedHere) continue
                    row?.let { r -> ownWrites.forEach { patch(r, it) } }
                    out.add(el)
                }
                // POSTs queued on THIS screen are appended with negative placeholder
                // ids, flagged so they aren't mistaken for synced.
                var fake = -1
                mine.filter {
                    it["method"].asString == "POST" &&
                    it["path"].asString.substringBefore('?').trimEnd('/') == screen
                }.forEach { w ->
                    bodyJson(w)?.let { b ->
                        b.addProperty("id", fake--); b.addProperty("offline_pending", true)
                        out.add(b)
                    }
                }
                root.add("data", out)
            }
            data.isJsonObject -> {
                // A single row: merge the queued non-DELETE writes made on this same path.
                val row = data.asJsonObject
                mine.filter {
                    it["method"].asString != "DELETE" &&
                    it["path"].asString.substringBefore('?').trimEnd('/') == screen
                }.forEach { patch(row, it) }
            }
        }
        return root.toString()
    }

    /** Clear the saved responses, once init has run. */
    fun clearAll() { app?.let { clear(it) } }

    /** Remove saved responses and the saved-data indicator. */
    fun clear(ctx: Context) {
        runCatching { File(ctx.applicationContext.filesDir, DIR).run { deleteRecursively(); mkdirs() } }
        showingSavedFrom.value = null
    }

    // ── internals ────────────────────────────────────────────────────────────
    /** JWT subject (the user) — so one person's data isn't served to a different login. */
    private fun who(req: Request): String =
        req.header("Authorization")?.removePrefix("Bearer ")?.trim()
            ?.split('.')?.getOrNull(1)?.let { p ->
                runCatching {
                    JSONObject(String(Base64.decode(p, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)))
                        .optString("sub").ifBlank { JSONObject(String(Base64.decode(p, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING))).optString("user_id") }
                        .ifBlank { "anon" }
                }.getOrDefault(null)
            } ?: "anon"

    private fun key(req: Request): String {
        val raw = who(req) + "|" + (req.header("X-Nexora-UI") ?: "") + "|" +
                (req.header("X-Hop-Firm") ?: "") + "|" + req.url.encodedPath + "?" + (req.url.encodedQuery ?: "")
        return MessageDigest.getInstance("SHA-256").digest(raw.toByteArray())
            .joinToString("") { "%02x".format(it) }
    }

    private fun cacheable(req: Request): Boolean {
        if (req.method != "GET") return false
        val p = req.url.encodedPath
        // The invoice-number preview is a GET but must never be served from a saved copy.
        if (p.endsWith("/next-number")) return false
        // PDFs and exports are downloads — not kept in this store.
        if (p.endsWith(".pdf") || "/export/" in p) return false
        return p.startsWith("/api/v1/hop/")
    }

    fun save(req: Request, body: String) {
        val d = dir ?: return
        runCatching {
            File(d, key(req)).writeText(System.currentTimeMillis().toString() + "\n" + body)
        }
    }

    fun load(req: Request): Pair<Long, String>? {
        val d = dir ?: return null
        val f = File(d, key(req))
        if (!f.exists()) return null
        return runCatching {
            val text = f.readText(); val nl = text.indexOf('\n')
            text.substring(0, nl).toLong() to text.substring(nl + 1)
        }.getOrNull()
    }

    fun label(savedAt: Long): String {
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        val day = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(savedAt))
        return SimpleDateFormat(if (day == today) "HH:mm" else "d MMM, HH:mm", Locale("en", "IN")).format(Date(savedAt))
    }

    // ── Prewarm: fill the offline store with the big lists BEFORE anyone looks. ──
    // Each call goes through the interceptor, which saves the response. Best-effort:
    // every failure is ignored.
    suspend fun prefetch(token: String) {
        val api = RetrofitClient.apiService
        val auth = "Bearer " + token
        runCatching { api.getCustomers(auth) }
        runCatching { api.getHopProducts(auth, null) }
        runCatching { api.getVendors(auth) }
        for (kind in HopLedgerKind.entries) {
            runCatching { api.getPartyTransactions(auth, null, null, kind.txnTypes, kind.labelQ) }
        }
    }

    class Interceptor : okhttp3.Interceptor {
        override fun intercept(chain: okhttp3.Interceptor.Chain): Response {
            val req = chain.request()
            if (isWrite(req)) return writeOrQueue(chain, req)
            if (!cacheable(req)) return chain.proceed(req)
            val resp = try { chain.proceed(req) }
            catch (e: IOException) {
                // No internet — serve the last saved copy so the app still works.
                val saved = load(req) ?: throw e
                showingSavedFrom.value = label(saved.first)
                return Response.Builder().request(req).protocol(Protocol.HTTP_1_1)
                    .code(200).message("OK (saved)")
                    .header("X-Nexora-Offline", saved.first.toString())
                    .body(overlay(req, saved.second).toResponseBody("application/json".toMediaType())).build()
            }
            if (resp.isSuccessful && resp.body?.contentType()?.subtype?.contains("json") == true) {
                // We have live data again — hide the "saved data" banner — then refresh
                // the offline copy AND overlay any queued offline change before handing
                // it up, so a just-cancelled bill doesn't pop back to Active.
                showingSavedFrom.value = null
                val body = runCatching { resp.peekBody(MAX_BYTES + 1).takeIf { it.contentLength() <= MAX_BYTES }?.string() }.getOrNull() ?: return resp
                save(req, body)
                if (app != null && HopOffline.count.value > 0) {
                    val drawn = overlay(req, body)
                    if (drawn != body) return resp.newBuilder()
                        .body(drawn.toResponseBody("application/json".toMediaType())).build()
                }
            }
            return resp
        }
    }
}
