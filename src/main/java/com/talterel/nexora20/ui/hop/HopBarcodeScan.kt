package com.talterel.nexora20.ui.hop

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.google.gson.JsonObject
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import java.net.URLEncoder

/**
 * Purchase barcode scanning — opens [HopScanActivity] for a single scan
 * or a bulk scan and hands the results back through the callbacks below.
 */
object HopBarcodeScan {
    /**
     * All state lives in this singleton, so only one scan runs at a time. Starting another
     * overwrites these callbacks.
     */
    private var onCodeCb: ((String) -> Unit)? = null
    private var onManyCb: ((List<ScanCount>) -> Unit)? = null
    private var manyIndex: ScanIndex? = null
    private var manySeed: List<ScanCount> = emptyList()
    private var onAddNewCb: ((List<ScanCount>, String) -> Unit)? = null

    /** One scanned item + how many times it was scanned.
     *  [item] is the catalogue item resolved for the code — null until
     *  that row has been looked up. */
    data class ScanCount(val code: String, val qty: Int, val item: JsonObject?) {
        /** Display name: matched item's name, or null when there is none. */
        val name: String? get() = item?.get("name")?.takeIf { !it.isJsonNull }?.asString
    }

    /** Single scan → one raw code. */
    fun scan(context: Context, onCode: (String) -> Unit, onError: (String) -> Unit) {
        onCodeCb = onCode
        // If the activity cannot open, the stored callback is dropped so nothing stale fires
        // later.
        start(context, false) { onCodeCb = null; onError(it) }
    }

    /**
     * Bulk scan → de-duplicated codes with counts. If a [index] was
     * pre-fetched it is matched on-device during the scan. [seed] is the
     * list the scan starts from; [onAddNew] receives the list so far and
     * a code that the index does not know.
     */
    fun scanMany(
        context: Context,
        index: ScanIndex?,
        onDone: (List<ScanCount>) -> Unit,
        onError: (String) -> Unit,
        seed: List<ScanCount> = emptyList(),
        onAddNew: ((List<ScanCount>, String) -> Unit)? = null,
    ) {
        onManyCb = onDone
        manyIndex = index
        manySeed = seed
        onAddNewCb = onAddNew
        start(context, true) { onManyCb = null; manyIndex = null; onAddNewCb = null; onError(it) }
    }

    /** Activity → whether an unknown code should end the scan and go to [onAddNewCb]. */
    internal fun stopsOnNew(): Boolean = onAddNewCb != null && manyIndex != null

    /** Activity → the list the bulk scan starts from. */
    internal fun seed(): List<ScanCount> = manySeed

    /** Activity → deliver the list so far plus the unknown code. */
    internal fun deliverAddNew(list: List<ScanCount>, code: String) {
        // Capture the callback and clear all state before invoking it, so a new scan started from
        // inside the callback keeps the callbacks it sets.
        val cb = onAddNewCb
        onAddNewCb = null; onManyCb = null; manyIndex = null; manySeed = emptyList()
        cb?.invoke(list, code)
    }

    private fun start(context: Context, many: Boolean, onError: (String) -> Unit) {
        runCatching {
            context.startActivity(
                Intent(context, HopScanActivity::class.java)
                    .putExtra("many", many)
                    .addFlags(if (context is Activity) 0 else Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }.onFailure { onError(it.message ?: "Scanner could not open") }
    }

    /** Activity → match ONE code against the offline index. */
    internal fun resolve(code: String): JsonObject? = manyIndex?.find(code)

    /** Activity → deliver ONE scanned code (single-scan mode). */
    internal fun deliver(code: String) {
        // The callback is read and cleared before it runs. A second deliver, or a new scan started
        // inside the callback, never reaches the old one.
        val cb = onCodeCb
        onCodeCb = null
        cb?.invoke(code)
    }

    /** Activity → deliver the counted list on Done. */
    internal fun deliverMany(list: List<ScanCount>) {
        // The same capture-then-clear order as deliver. Only the callback and index are cleared
        // here.
        val cb = onManyCb
        onManyCb = null; manyIndex = null
        cb?.invoke(list)
    }

    /** Activity → cancelled / closed without a result. */
    internal fun cancelled() {
        onCodeCb = null; onManyCb = null; manyIndex = null; onAddNewCb = null; manySeed = emptyList()
    }

    // ── Google code scanner ──
    fun scanWithGoogle(context: Context, onCode: (String) -> Unit, onError: (String) -> Unit) {
        val options = GmsBarcodeScannerOptions.Builder()
            .setBarcodeFormats(Barcode.FORMAT_ALL_FORMATS)
            .enableAutoZoom()
            .build()
        GmsBarcodeScanning.getClient(context, options)
            .startScan()
            .addOnSuccessListener { barcode ->
                val raw = barcode.rawValue?.trim().orEmpty()
                // A blank or whitespace-only read is reported as an error, never as an empty code.
                // A user cancel calls neither callback.
                if (raw.isNotEmpty()) onCode(raw) else onError("Nothing read")
            }
            .addOnCanceledListener { }
            .addOnFailureListener { e -> onError(e.message ?: "Scanner not available on this phone") }
    }

    /**
     * Map a scanned barcode to a catalogue row via the by-barcode
     * endpoint. Returns the matched row, or null when the lookup fails.
     */
    suspend fun lookup(token: String, code: String): JsonObject? = runCatching {
        // URLEncoder uses form encoding, so "A B/1" becomes "A+B%2F1".
        val path = "/api/v1/hop/products/by-barcode?code=" +
            URLEncoder.encode(code, "UTF-8")
        HopJsonApi.get(token, path).asJsonObject
    }.getOrNull()

    /**
     * Snapshot of the barcode index for client-side matching during a
     * bulk scan: the items plus a map from code to item position.
     */
    class ScanIndex(items: List<JsonObject>, keys: Map<String, Int>) {
        private val items = items
        private val keys = keys
        fun find(code: String): JsonObject? =
            (keys[code] ?: keys[code.lowercase()])?.let { items.getOrNull(it) }
        val size get() = items.size
    }

    /**
     * Any failure, such as a network error, a missing "items" or "keys" field, or a non-integer
     * position, yields null. The bulk scan then runs without on-device matching.
     */
    suspend fun loadIndex(token: String): ScanIndex? = runCatching {
        val resp = HopJsonApi.get(token, "/api/v1/hop/products/scan-index").asJsonObject
        val items = resp.getAsJsonArray("items").map { it.asJsonObject }
        val keys = resp.getAsJsonObject("keys").entrySet()
            .associate { it.key to it.value.asInt }
        ScanIndex(items, keys)
    }.getOrNull()

    /**
     * Fill `item` on every row missing it via the server lookup, one row
     * after another. Returns an updated COPY; callers must read the result.
     */
    suspend fun fillMissing(token: String, rows: List<ScanCount>): List<ScanCount> =
        rows.map { row ->
            if (row.item != null) row else row.copy(item = lookup(token, row.code))
        }
}
