package com.talterel.nexora20.ui.screens

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject

/** Sends (or resends) the signup code to the typed email. */
private suspend fun sendSignUpCode(
    email: MutableState<String>, codeSentTo: MutableState<String>,
    codeMsg: MutableState<String?>, resendIn: MutableState<Int>,
    codesOff: MutableState<Boolean>, sendingCode: MutableState<Boolean>
) {
    // Any thrown error, such as no network, lands in onFailure.
    val result = runCatching {
        val body = JsonObject().apply { addProperty("email", email.value.trim()) }
        authPost("/api/v1/signup/send-code", body)
    }
    result.onSuccess { (ok, json) ->
        if (ok) { codeSentTo.value = email.value.trim(); codeMsg.value = "Code sent — check your email (and Spam)"; resendIn.value = 60 }
        else {
            val msg = json.getAsJsonObject("error")?.get("message")?.asString
            // This server message means email codes are disabled: set codesOff and show no error
            // text.
            if (msg?.startsWith("Email codes are not set up") == true) { codesOff.value = true; codeMsg.value = null }
            else codeMsg.value = json.getAsJsonObject("error")?.get("message")?.asString ?: "Could not send the code"
        }
    }.onFailure { codeMsg.value = "No internet — try again" }
    // Cleared after every outcome, including failure, so sending never stays stuck on.
    sendingCode.value = false
}
