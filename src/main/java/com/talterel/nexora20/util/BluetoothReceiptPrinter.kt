package com.talterel.nexora20.util

import android.Manifest
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.io.ByteArrayOutputStream
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Thermal receipt printing: an ESC/POS receipt goes straight to a Bluetooth
 * thermal printer, no driver, no dialog.
 *
 * Thermal printers accept the ESC/POS command set, so one byte-builder covers them.
 *
 * [escpos] turns a receipt view-model into ESC/POS bytes; [print] streams them to a
 * paired printer over classic Bluetooth SPP.
 */
object BluetoothReceiptPrinter {

    data class Printer(val name: String, val address: String)

    /** The well-known "serial port" Bluetooth UUID thermal printers listen on. */
    val SPP: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

    private const val PREFS = "nexora_bt_printer"

    // ── Permission ────────────────────────────────────────────────────────────

    /** True when BLUETOOTH_CONNECT must still be granted (Android 12+). */
    fun needsPermission(ctx: Context): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            ContextCompat.checkSelfPermission(
                ctx,
                Manifest.permission.BLUETOOTH_CONNECT,
            ) != PackageManager.PERMISSION_GRANTED

    // ── Saved printer ─────────────────────────────────────────────────────────

    fun saved(ctx: Context): Printer? {
        val p = ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val addr = p.getString("address", null) ?: return null
        // A printer saved without a name shows its address instead.
        return Printer(p.getString("name", null) ?: addr, addr)
    }

    fun save(ctx: Context, printer: Printer) {
        ctx.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString("address", printer.address)
            .putString("name", printer.name)
            .apply()
    }

    /** Paper width in characters; defaults to 32. */
    fun width(ctx: Context): Int = ctx.applicationContext
        .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .getInt("width", 32)

    fun setWidth(ctx: Context, w: Int) {
        ctx.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putInt("width", w).apply()
    }

    fun forget(ctx: Context) {
        ctx.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().clear().apply()
    }

    // ── Discovery ─────────────────────────────────────────────────────────────

    /** Paired Bluetooth devices, printer-looking ones first. No scan/dialog. */
    fun paired(ctx: Context): List<Printer> {
        // With no permission or no adapter this returns an empty list instead of throwing.
        if (needsPermission(ctx)) return emptyList()
        val mgr = ctx.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        val adapter = mgr?.adapter ?: return emptyList()
        if (!adapter.isEnabled) return emptyList()
        // Devices whose names match this hint sort first, since false orders before true, and then
        // by name.
        val hint = Regex("(?i)print|pos|rpp|mtp|thermal|receipt|bt-?58|bt-?80|xp-|zj")
        return (adapter.bondedDevices ?: emptySet())
            .map { d -> Printer(d.name ?: d.address, d.address) }
            .sortedWith(compareBy({ !hint.containsMatchIn(it.name) }, { it.name }))
    }

    fun bluetoothOn(ctx: Context): Boolean {
        val mgr = ctx.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        return mgr?.adapter?.isEnabled == true
    }

    // ── The receipt ───────────────────────────────────────────────────────────

    /**
     * Turn the receipt view-model (copies, lines, optional qr) into ESC/POS bytes.
     */
    fun escpos(receipt: JsonObject): ByteArray {
        val out = ByteArrayOutputStream()
        // A missing "copies" means one; any other value is clamped, so 0 prints one and 10 prints
        // three.
        val copies = (receipt.get("copies")?.asInt ?: 1).coerceIn(1, 3)
        for (c in 0 until copies) {
            // Each copy starts with a reset, so alignment and styles never carry over from the
            // previous copy.
            escposW(out, 0x1B, 0x40) // ESC @  — reset
            val lines: JsonArray? = receipt.getAsJsonArray("lines")
            lines?.forEach { el ->
                val o = el.asJsonObject
                val center = o.get("center")?.asBoolean == true
                escposW(out, 0x1B, 0x61, if (center) 1 else 0) // alignment
                val bold = o.get("bold")?.asBoolean == true
                escposW(out, 0x1B, 0x45, if (bold) 1 else 0) // bold
                val big = o.get("big")?.asBoolean == true
                escposW(out, 0x1D, 0x21, if (big) 1 else 0) // double size
                val text = o.get("text")?.asString ?: ""
                // Text goes out as US-ASCII, so any character outside ASCII is printed as '?'.
                out.write(text.toByteArray(Charsets.US_ASCII))
                escposW(out, 0x0A) // LF
            }
            // Size and bold are switched off after the lines so they cannot affect the QR code or
            // the next job.
            escposW(out, 0x1D, 0x21, 0)
            escposW(out, 0x1B, 0x45, 0)

            // QR code (GS ( k); no-op on printers without it
            val qr = receipt.get("qr")?.takeUnless { it.isJsonNull }?.asString
            if (!qr.isNullOrBlank()) {
                val data = qr.toByteArray(Charsets.UTF_8)
                // The length counts the data plus the three bytes 49, 80, 48 and is sent low byte
                // first. For example, 300 data bytes give 303, so pL = 47 and pH = 1.
                val pL = (data.size + 3) and 0xFF
                val pH = ((data.size + 3) shr 8) and 0xFF
                escposW(out, 0x1B, 0x61, 1) // center
                escposW(out, 0x1D, 0x28, 0x6B, 4, 0, 49, 65, 50, 0) // model 2
                escposW(out, 0x1D, 0x28, 0x6B, 3, 0, 49, 67, 6) // module size
                escposW(out, 0x1D, 0x28, 0x6B, 3, 0, 49, 69, 49) // ECC level M
                escposW(out, 0x1D, 0x28, 0x6B, pL, pH, 49, 80, 48)
                out.write(data)
                escposW(out, 0x1D, 0x28, 0x6B, 3, 0, 49, 81, 48) // print it
                escposW(out, 0x0A)
                escposW(out, 0x1B, 0x61, 0) // back to left
            }
            escposW(out, 0x1B, 0x64, 4) // feed 4 lines
            escposW(out, 0x1D, 0x56, 0x42, 0x00) // partial cut
        }
        return out.toByteArray()
    }

    /**
     * write(Int) keeps only the low 8 bits of each value.
     */
    private fun escposW(out: ByteArrayOutputStream, vararg b: Int) {
        b.forEach { out.write(it) }
    }

    // ── Print ─────────────────────────────────────────────────────────────────

    /**
     * Send bytes to the printer. Runs on IO. Returns null on success, or a
     * human-readable reason on failure. Tries the secure SPP socket first and
     * falls back to the insecure one before giving up.
     */
    suspend fun print(ctx: Context, printer: Printer, bytes: ByteArray): String? =
        withContext(Dispatchers.IO) {
            if (needsPermission(ctx)) {
                // Null means success, so every failure here must return text.
                return@withContext "Allow Nearby devices for NEXORA to use the printer."
            }
            val mgr = ctx.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
            val adapter = mgr?.adapter ?: return@withContext "This phone has no Bluetooth."
            if (!adapter.isEnabled) return@withContext "Turn on Bluetooth first."
            // getRemoteDevice throws on a malformed address, which is reported here as not found.
            val device = runCatching { adapter.getRemoteDevice(printer.address) }.getOrNull()
                ?: return@withContext "Printer not found — pair it again in Bluetooth settings."
            // Discovery is cancelled because it slows RFCOMM connects. The call can throw, so it
            // is wrapped.
            runCatching { adapter.cancelDiscovery() }

            val attempts: List<() -> BluetoothSocket> = listOf(
                { device.createRfcommSocketToServiceRecord(SPP) },
                { device.createInsecureRfcommSocketToServiceRecord(SPP) },
            )
            var lastError: Throwable? = null
            for (make in attempts) {
                // If the socket cannot be created, the error is kept and the next attempt is
                // tried.
                val sock = runCatching(make).getOrElse {
                    lastError = it
                    null
                } ?: continue
                try {
                    sock.connect()
                    // Data is paced in 512-byte chunks with a short pause after each one.
                    sock.outputStream.let { os ->
                        bytes.toList().chunked(512).forEach { chunk ->
                            os.write(chunk.toByteArray())
                            os.flush()
                            Thread.sleep(20)
                        }
                    }
                    // This pause lets the last bytes leave before the finally block closes the
                    // socket.
                    Thread.sleep(300)
                    return@withContext null // success
                } catch (e: Throwable) {
                    lastError = e
                } finally {
                    // The socket is closed on success and on failure before the next attempt.
                    runCatching { sock.close() }
                }
            }
            "Could not reach ${printer.name} — is it on and near? (${lastError?.message ?: "no reply"})"
        }
}
