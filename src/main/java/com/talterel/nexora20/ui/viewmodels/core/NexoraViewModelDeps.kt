package com.talterel.nexora20.ui.viewmodels.core

import com.google.gson.JsonParser
import retrofit2.Response

internal fun serverErrorMessage(raw: String?): String? {
    val text = raw?.trim().orEmpty()
    // Only JSON objects are parsed. Blank, HTML or array bodies give null so the caller falls
    // back.
    if (text.isBlank() || !text.startsWith("{")) return null
    return try {
        val obj = JsonParser.parseString(text).asJsonObject
        val error = obj.get("error") ?: return null
        // Accepts {"error":"Bad qty"} or {"error":{"message":"Bad qty"}}, both giving "Bad qty".
        val message = when {
            error.isJsonPrimitive -> error.asString
            error.isJsonObject -> error.asJsonObject.get("message")?.takeIf { it.isJsonPrimitive }?.asString
            else -> null
        }?.trim()
        // Blank or HTML-bearing messages are dropped rather than shown to the user.
        message?.takeIf { it.isNotBlank() && !it.contains("<html", ignoreCase = true) }
    } catch (_: Exception) {
        null
    }
}

internal fun plainHttpReason(code: Int): String =
    when (code) {
        // 0 stands for no HTTP reply at all.
        0 -> "No answer from NEXORA — check the internet and try again."
        400, 422 -> "Please check the fields and try again."
        401 -> "You are signed out — sign in again."
        403 -> "This login is not allowed to do this."
        404 -> "This is not there any more — refresh and try again."
        409 -> "This was changed by someone else — reload and try again."
        413 -> "The file is too big — pick a smaller one."
        429 -> "Too many tries — wait a minute and try again."
        in 500..599 -> "NEXORA could not finish this. Try again in a minute."
        else -> "Something went wrong. Try again in a minute."
    }

internal fun plainHttpError(label: String?, code: Int, errorBody: String? = null): String {
    // A readable server message wins over both the label and the code text.
    serverErrorMessage(errorBody)?.let { return it }
    val fallback = plainHttpReason(code)
    // Trailing dots and colons are trimmed so "Save order:" with 409 gives "Save order. This was
    // changed by someone else — reload and try again."
    val heading = label?.trim()?.trimEnd('.', ':').orEmpty()
    return if (heading.isBlank()) fallback else "$heading. $fallback"
}

internal fun plainHttpError(label: String?, response: Response<*>): String {
    val body =
        if (!response.isSuccessful) {
            // The body is read only on failure. A read that throws gives null, not a crash.
            runCatching { response.errorBody()?.string() }.getOrNull()
        } else {
            null
        }
    return plainHttpError(label, response.code(), body)
}
