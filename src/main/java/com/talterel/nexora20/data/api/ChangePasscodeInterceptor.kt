package com.talterel.nexora20.data.api

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * Handles the server's passcode answers on non-GET Hop calls: asks the user to
 * set or enter the change passcode and retries the call with it attached.
 */
class ChangePasscodeInterceptor : Interceptor {

    // {"error":{"code":"PASSCODE_REQUIRED","message":"…"}} on 403 or 423.
    private fun errCode(resp: okhttp3.Response): Pair<String, String>? {
        // Only 403 and 423 can carry a passcode error; any other status passes through unchanged.
        if (resp.code != 403 && resp.code != 423) return null
        // peekBody copies at most 4096 bytes and leaves the body unread, so the same response can
        // still go back to the caller.
        val text = runCatching { resp.peekBody(4096).string() }.getOrNull().orEmpty()
        if (!text.contains("PASSCODE_")) return null
        // A body that does not parse gives an empty code, which the when in intercept returns as
        // is.
        val err = runCatching { JsonParser.parseString(text).asJsonObject.getAsJsonObject("error") }.getOrNull()
        return (err?.get("code")?.asString.orEmpty()) to (err?.get("message")?.asString.orEmpty())
    }

    private fun withCode(req: okhttp3.Request, code: String) =
        req.newBuilder().header(ChangePasscode.HEADER, code).build()

    // Set the passcode with the same bearer + firm that made the original call.
    private fun setOnServer(chain: Interceptor.Chain, req: okhttp3.Request, code: String): Boolean {
        // Same scheme, host and port as the guarded call; its query string is dropped.
        val url = req.url.newBuilder()
            .encodedPath("/api/v1/hop/change-passcode").query(null).build()
        val body = JsonObject().apply { addProperty("new", code) }.toString()
            .toRequestBody("application/json".toMediaType())
        val b = okhttp3.Request.Builder().url(url).post(body)
        for (name in listOf("Authorization", "X-Hop-Firm", "X-Nexora-UI")) {
            req.header(name)?.let { b.header(name, it) }
        }
        return runCatching {
            // use closes this response before the guarded call is retried on the same chain.
            chain.proceed(b.build()).use { r ->
                if (!r.isSuccessful) {
                    val msg = runCatching {
                        JsonParser.parseString(r.body?.string().orEmpty()).asJsonObject
                            .getAsJsonObject("error")?.get("message")?.asString
                    }.getOrNull()
                    ChangePasscode.lastError.value = msg ?: "Could not set the passcode (${r.code})."
                }
                r.isSuccessful
            }
        }.getOrElse { ChangePasscode.lastError.value = "No internet — try again."; false }
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val req = chain.request()
        val path = req.url.encodedPath
        // GET calls, non-Hop calls and the passcode call itself pass straight through.
        if (!path.startsWith("/api/v1/hop/") || path.endsWith("/change-passcode") ||
            req.method == "GET") {
            return chain.proceed(req)
        }

        val cached = ChangePasscode.cached()
        // The first try carries the header only when a held passcode exists.
        var resp = chain.proceed(if (cached != null) withCode(req, cached) else req)
        // Up to 3 rounds, so a wrong or freshly set code can be asked for again.
        repeat(3) {
            // A response with no passcode error ends the loop and is returned.
            val (code, msg) = errCode(resp) ?: return resp
            when (code) {
                "PASSCODE_NOT_SET" -> {
                    // null = the user cancelled → the original answer goes back.
                    val typed = ChangePasscode.ask(
                        "set",
                        "Set a change passcode (4–8 digits). The owner's passcode is " +
                            "asked for every edit, delete or cancel of a saved bill and " +
                            "when a rule is crossed.",
                    ) ?: return resp
                    // lastError already holds the reason, and the caller gets the original
                    // refusal.
                    // Keep a readable copy of the refusal and release its connection before the
                    // set call goes out on the same chain.
                    val kept = resp.newBuilder().body(resp.peekBody(Long.MAX_VALUE)).build()
                    resp.close()
                    resp = kept
                    if (!setOnServer(chain, req, typed)) return resp
                    ChangePasscode.remember(typed)
                    // The old response must be closed before proceeding again, or its connection
                    // is not released.
                    resp.close()
                    resp = chain.proceed(withCode(req, typed))
                    return@repeat
                }
                // Ask for the passcode and retry the call with it.
                "PASSCODE_WRONG", "PASSCODE_REQUIRED" -> {
                    ChangePasscode.forget()
                    val typed = ChangePasscode.ask(
                        "enter",
                        msg.ifBlank { "Enter the change passcode to save this change." },
                    ) ?: return resp
                    resp.close()
                    resp = chain.proceed(withCode(req, typed))
                    if (errCode(resp) == null && resp.isSuccessful) ChangePasscode.remember(typed)
                    return@repeat
                }
                else -> return resp
            }
        }
        // After three rounds the last response is returned even if it still asks for a passcode.
        return resp
    }
}
