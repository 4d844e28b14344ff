package com.talterel.nexora20.data.api

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.Request

/**
 * Change-passcode guard for the Hop workspace (set with POST
 * /api/v1/hop/change-passcode; bill edit / delete / cancel and the party
 * merge calls need it).
 *
 * The passcode is not kept: every guarded call asks for it again.
 */
object ChangePasscode {

    /**
     * The retried call carries the typed passcode in this header.
     */
    const val HEADER = "X-Nexora-Passcode"

    /** One pending ask: who is asking ("enter" | "set") and for what. */
    data class Ask(val kind: String, val message: String, val answer: CompletableDeferred<String?>)

    @Volatile
    private var code: String? = null
    @Volatile
    private var at: Long = 0L

    /** There is never a held passcode, so this is always null. */
    fun cached(): String? = null

    /** Clears any held passcode; nothing is kept between asks. */
    fun remember(c: String) {
        this.code = null
        this.at = 0L
    }

    fun forget() { code = null }

    /** The last problem to show next to the passcode box in the dialog. */
    val lastError: MutableState<String?> = mutableStateOf<String?>(null)

    /** Non-null while the dialog is on screen. */
    val asking = MutableStateFlow<Ask?>(null)

    /**
     * Called off the main thread from the interceptor; blocks the network
     * call until the user answers. null = cancelled or timed out.
     */
    fun ask(kind: String, message: String): String? = runBlocking {
        // Each ask gets its own deferred, so an answer to an older dialog cannot complete this
        // one.
        val a = Ask(kind, message, CompletableDeferred())
        asking.value = a
        try {
            // The timeout keeps a forgotten dialog from hanging the request forever.
            withTimeoutOrNull(180_000L) { a.answer.await() }
        } finally {
            // Clears the dialog only if it still shows this ask, so a newer ask that replaced it
            // stays on screen.
            if (asking.value === a) asking.value = null
        }
    }

    /** True for the Hop calls the server guards. */
    fun isProtected(req: Request): Boolean {
        // The encoded path keeps percent-escapes, so these matches run against the raw path.
        val p = req.url.encodedPath
        if (p == "/api/v1/hop/parties/merge") return req.method == "POST"
        // For example, PATCH on /api/v1/hop/party-transactions/42 is guarded, while GET on
        // /api/v1/hop/party-transactions/42/cancel is not.
        if (!protectedPath.matches(p)) return false
        // cancel/bulk-delete are POST; edit/delete are PATCH/DELETE.
        return if (p.endsWith("/cancel") || p.endsWith("/bulk-delete")) req.method == "POST"
        else req.method == "PATCH" || req.method == "DELETE"
    }

    // /hop/party-transactions/{id} PATCH+DELETE, /{id}/cancel and /bulk-delete.
    // /parties/merge is matched above.
    private val protectedPath = Regex(
        """^/api/v1/hop/party-transactions/(\d+|\d+/cancel|bulk-delete)$"""
    )
}
