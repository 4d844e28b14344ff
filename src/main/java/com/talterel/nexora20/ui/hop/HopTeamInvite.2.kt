package com.talterel.nexora20.ui.hop

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope

// Readers and writers for the invite dialog's state holders.

private var MutableState<JsonObject?>.info: JsonObject?
    private get() = value
    private set(v) { value = v }

/**
 * These names bind to the type alone, so any MutableState<String> accepts err, role, uses, days or
 * ask; only the call site decides which holder is meant.
 */
private var MutableState<String>.err: String
    private get() = value
    private set(v) { value = v }

private var MutableState<Boolean>.busy: Boolean
    private get() = value
    private set(v) { value = v }

private var MutableState<String>.role: String
    private get() = value
    private set(v) { value = v }

private var MutableState<String>.uses: String
    private get() = value
    private set(v) { value = v }

private var MutableState<String>.days: String
    private get() = value
    private set(v) { value = v }

private var MutableState<String>.ask: String
    private get() = value
    private set(v) { value = v }

private var MutableState<JsonObject?>.made: JsonObject?
    private get() = value
    private set(v) { value = v }

private var MutableState<Boolean>.sent: Boolean
    private get() = value
    private set(v) { value = v }

private var MutableState<Int>.reload: Int
    private get() = value
    private set(v) { value = v }

// Returns the value under k only when it is a JSON primitive.
private fun JsonObject?.jsonString(k: String): String? {
    // A null object and a missing key both give null.
    val v = this?.get(k) ?: return null
    // Absent keys, JSON null, objects and arrays all give null; numbers and booleans come back as
    // their text, so 5 reads as "5".
    return if (v.isJsonPrimitive) v.asString else null
}

private fun JsonObject?.jsonBoolean(k: String): Boolean? {
    val v = this?.get(k) ?: return null
    // A primitive that is not a boolean reads as true only for the text "true" in any case, so 1
    // or "yes" gives false.
    return if (v.isJsonPrimitive) v.asBoolean else null
}

// The dialog cannot be dismissed while a request is running.
private fun dismissIfIdle(onClose: () -> Unit, busyDelegate: MutableState<Boolean>) {
    if (!busyDelegate.busy) {
        onClose()
    }
}

@Composable
private fun DialogSurface(
    onClose: () -> Unit,
    context: Context,
    scope: CoroutineScope,
    token: String,
    errDelegate: MutableState<String>,
    infoDelegate: MutableState<JsonObject?>,
    madeDelegate: MutableState<JsonObject?>,
    sentDelegate: MutableState<Boolean>,
    askDelegate: MutableState<String>,
    busyDelegate: MutableState<Boolean>,
    reloadDelegate: MutableState<Int>,
    roleDelegate: MutableState<String>,
    usesDelegate: MutableState<String>,
    daysDelegate: MutableState<String>
) {
    // The height is capped at 760dp; shorter content keeps its own height.
    Surface(
        shape = RoundedCornerShape(24.dp),
        color = Color.White,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp)
            .heightIn(max = 760.dp)
    ) {
        DialogSurfaceContent(
            onClose   = onClose,
            context   = context,
            scope     = scope,
            token     = token,
            errDelegate    = errDelegate,
            infoDelegate   = infoDelegate,
            madeDelegate   = madeDelegate,
            sentDelegate   = sentDelegate,
            askDelegate    = askDelegate,
            busyDelegate   = busyDelegate,
            reloadDelegate = reloadDelegate,
            roleDelegate   = roleDelegate,
            usesDelegate   = usesDelegate,
            daysDelegate   = daysDelegate
        )
    }
}
