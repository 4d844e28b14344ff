package com.talterel.nexora20.ui.screens

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.talterel.nexora20.data.api.RetrofitClient
import com.talterel.nexora20.data.local.TokenManager
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

object NexoraVoiceApi {
    private const val PREFS = "nexora_voice"
    private const val KEY = "voice"
    private const val KEY_PENDING = "pending_sync"

    /** One long-lived client tuned for voice — and reused across calls so the
     *  TCP+TLS connection to the server stays open between taps. */
    private val client: OkHttpClient by lazy {
        // callTimeout caps the whole call, connect through body read, at 70 s.
        RetrofitClient.helperClient(60, 15).newBuilder()
            .callTimeout(70, TimeUnit.SECONDS)
            .build()
    }
    private val json = "application/json".toMediaType()

    /** Our own scope so a voice save can finish even if the settings screen
     *  that triggered it is closed a moment later. */
    private val saveScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * A TokenManager is built on each call; only the first emitted token is read.
     */
    private suspend fun token(context: Context): String? =
        TokenManager(context.applicationContext).accessToken.first()

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** This phone's voice, or null if it still uses the server default. */
    fun localVoice(context: Context): String? = prefs(context).getString(KEY, null)

    /**
     * This phone's voice if the server has NOT (yet) been told it — either a
     * save is pending or the last one failed. Falls back to "yes" when the
     * flag was never written.
     */
    fun unsyncedVoice(context: Context): String? {
        // A missing flag counts as pending, but this still yields null when no voice was ever
        // stored.
        val pending = prefs(context).getBoolean(KEY_PENDING, true)
        return if (pending) localVoice(context) else null
    }

    /**
     * Tells the server this phone's voice if it has not been told yet.
     * Runs in the background at most once per app launch.
     */
    private fun syncIfNeeded(context: Context) {
        // The null check comes before the flag, so a launch with nothing pending keeps its one
        // sync for a later pick.
        val v = unsyncedVoice(context) ?: return   // nothing to sync
        if (syncKicked) return
        // Set before the save starts, so later calls this launch return early even while that save
        // is still running.
        syncKicked = true
        remember(context, v)
    }

    /** Mark that the server now knows this phone's voice. */
    fun markSynced(context: Context, voiceId: String) {
        // Stores the voice as well, so local and server state agree after this call.
        prefs(context).edit().putString(KEY, voiceId).putBoolean(KEY_PENDING, false).apply()
    }

    /** Set once a sync has been started this launch; never reset. */
    private var syncKicked = false

    /* ── local memory: show the chosen voice instantly, even with no internet ── */

    /** Remember the chosen voice so it survives an app restart or a dead network.
     *  It is RE-SENT to the server until that send actually succeeds — so a
     *  click made in a dead spot is not lost for good. */
    fun remember(context: Context, voiceId: String, onSaved: (Boolean) -> Unit = {}) {
        // The application context is used so the background save does not hold the calling screen.
        val app = context.applicationContext
        // Mark it pending FIRST, so a voice call made right now already carries it.
        prefs(app).edit().putString(KEY, voiceId).putBoolean(KEY_PENDING, true).apply()
        saveScope.launch {
            val ok = select(app, voiceId)
            // Clear "pending" ONLY for the voice this call was about. If the user
            // has since picked another, that newer one stays pending and syncs.
            if (ok && localVoice(app) == voiceId) markSynced(app, voiceId)
            // onSaved always runs on the main thread, whatever the outcome.
            withContext(Dispatchers.Main) { onSaved(ok) }
        }
    }

    /** The voices on offer, plus which one this account is set to. */
    data class VoiceList(
        val voices: List<NexoraVoiceOption>,
        val selected: String,
        val saved: Boolean
    )

    suspend fun voices(context: Context): VoiceList? = withContext(Dispatchers.IO) { try {
        val tok = token(context) ?: return@withContext null
        val req = Request.Builder()
            .url("${RetrofitClient.getBaseUrl()}/api/v1/ai/voices")
            .header("Authorization", "Bearer $tok")
            .build()
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) return@withContext null
            // Missing "data" or "voices", or a malformed entry, throws and is caught below, so the
            // result is null.
            val data = JSONObject(resp.body?.string().orEmpty()).getJSONObject("data")
            val arr  = data.getJSONArray("voices")
            val list = (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                NexoraVoiceOption(o.getString("id"), o.getString("label"))
            }
            // The selected voice falls back to "default", then to "Kore".
            VoiceList(list, data.optString("selected", data.optString("default", "Kore")),
                      data.optBoolean("saved", false))
        }
    } catch (e: Throwable) { null } }

    suspend fun select(context: Context, voiceId: String): Boolean = withContext(Dispatchers.IO) { try {
        val tok = token(context) ?: return@withContext false
        val body = JSONObject().put("voice", voiceId).toString()
            .toRequestBody(json)
        val req = Request.Builder()
            .url("${RetrofitClient.getBaseUrl()}/api/v1/ai/voices/select")
            .header("Authorization", "Bearer $tok")
            .post(body).build()
        // Any non-2xx status returns false, which leaves the voice pending for the next sync.
        client.newCall(req).execute().use { it.isSuccessful }
    } catch (e: Throwable) { false } }

    /**
     * Synthesise speech for [text]. Two things make this reliable:
     *
     *  • Stale-socket recovery. A pooled connection may already have been
     *    dropped by the server, so a FAILED call evicts every pooled connection
     *    before it retries, forcing a genuinely fresh socket.
     *
     *  • [voiceId] override, used by the palette-name preview. When present it
     *    wins over the saved voice — otherwise every name could only ever be
     *    spoken in whichever voice happened to be saved, and sound identical.
     *
     * Returns raw WAV bytes, or null if Nexora really can't be reached.
     */
    suspend fun audio(context: Context, text: String, voiceId: String? = null): ByteArray? {
        // A name-preview names its voice explicitly; everything else uses this
        // phone's own voice, flushing it to the server in the background if needed.
        val voice = voiceId ?: unsyncedVoice(context)
        // Only the phone's own voice is synced; a preview's explicit voice is never saved.
        if (voiceId == null) syncIfNeeded(context)
        // Two attempts: the first at once, the second 700 ms later. Connections are evicted after
        // every failure, the last one included.
        val backoff = longArrayOf(0L, 700L)
        backoff.forEachIndexed { attempt, wait ->
            if (wait > 0) delay(wait)
            val bytes = audioOnce(context, text, voiceId = voice, attempt = attempt)
            if (bytes != null) return bytes
            // The call failed — drop all pooled connections so the retry opens a fresh one.
            withContext(Dispatchers.IO) { client.connectionPool.evictAll() }
        }
        return null
    }

    /**
     * POST to voice-stream and play the raw PCM as it arrives.
     * [onFirstSound] is posted to the main thread when playback starts.
     */
    suspend fun speakStreaming(
        context: Context,
        text: String,
        onFirstSound: () -> Unit
    ): NexoraStreamEnd {
        // Non-null only while the server has not confirmed this phone's voice, so the request
        // carries it until a save succeeds. Once synced, the server uses its stored voice.
        val voice = unsyncedVoice(context)
        syncIfNeeded(context)
        return withContext(Dispatchers.IO) {
            try {
                val tok = token(context) ?: return@withContext NexoraStreamEnd.NOTHING_PLAYED
                val payload = JSONObject().put("text", text)
                    .apply { if (voice != null) put("voice", voice) }.toString()
                val req = Request.Builder()
                    .url("${RetrofitClient.getBaseUrl()}/api/v1/ai/voice-stream")
                    .header("Authorization", "Bearer $tok")
                    .post(payload.toRequestBody(json)).build()
                client.newCall(req).execute().use { resp ->
                    val body = resp.body
                    // A successful response with no body also counts as nothing played.
                    if (!resp.isSuccessful || body == null) {
                        Log.w("NexoraVoice", "voice-stream HTTP ${resp.code}")
                        return@withContext NexoraStreamEnd.NOTHING_PLAYED
                    }
                    // Falls back to 24000 when the header is absent or not an integer.
                    val rate = resp.header("X-Nexora-Rate")?.toIntOrNull() ?: 24000
                    NexoraVoicePlayer.playStream(rate, body.byteStream()) {
                        // Hand the callback to the main thread.
                        Handler(Looper.getMainLooper()).post { onFirstSound() }
                    }
                }
            } catch (c: CancellationException) {
                throw c
            } catch (e: Exception) {
                Log.w("NexoraVoice", "voice-stream failed: ${e.javaClass.simpleName}: ${e.message}")
                NexoraStreamEnd.NOTHING_PLAYED
            }
        }
    }

    private suspend fun audioOnce(
        context: Context, text: String, voiceId: String?, attempt: Int
    ): ByteArray? = withContext(Dispatchers.IO) { try {
        val tok = token(context) ?: run {
            Log.w("NexoraVoice", "no login token (try ${attempt + 1})")
            return@withContext null
        }
        val payload = JSONObject().put("text", text)
            .apply { if (voiceId != null) put("voice", voiceId) }.toString()
        val req = Request.Builder()
            .url("${RetrofitClient.getBaseUrl()}/api/v1/ai/voice")
            .header("Authorization", "Bearer $tok")
            .post(payload.toRequestBody(json))
            .build()
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) {
                Log.w("NexoraVoice", "voice HTTP ${resp.code} (try ${attempt + 1})")
                return@withContext null
            }
            // A body of 44 bytes or fewer holds at most a canonical WAV header with no samples, so
            // it is treated as a failure.
            resp.body?.bytes()?.takeIf { it.size > 44 }
        }
    } catch (c: CancellationException) {
        throw c               // cancellation must propagate
    } catch (e: Exception) {
        Log.w("NexoraVoice", "voice failed (try ${attempt + 1}): ${e.javaClass.simpleName}: ${e.message}")
        null
    } }
}

/** One Ask Nexora voice: the id the server knows it by and the name shown for it. */
data class NexoraVoiceOption(val id: String, val label: String)
