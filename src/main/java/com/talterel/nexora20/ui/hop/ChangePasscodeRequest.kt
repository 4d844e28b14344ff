package com.talterel.nexora20.ui.hop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.MutableIntState
import com.talterel.nexora20.data.api.ChangePasscode

suspend fun changePasscodeRequest(
    token: String,
    body: Map<String, Any?>,
    isSet: Boolean,
    new1: MutableState<String>,
    msg: MutableState<String?>,
    old: MutableState<String>,
    new2: MutableState<String>,
    password: MutableState<String>,
    forgot: MutableState<Boolean>,
    reload: MutableIntState,
    err: MutableState<String?>,
    busy: MutableState<Boolean>
) {
    runCatching {
        HopJsonApi.post(token, "/api/v1/hop/change-passcode", body)
    }.onSuccess {
        // Reads new1 only after the server accepts the change, and before the line below clears
        // it.
        ChangePasscode.remember(new1.value)
        msg.value = if (isSet) "Passcode changed" else "Passcode set"
        old.value = ""; new1.value = ""; new2.value = ""; password.value = ""
        forgot.value = false
        reload.intValue++
    }.onFailure { err.value = it.message }
    // Reached after both success and failure, because runCatching captures any throw from the
    // post.
    busy.value = false
}
