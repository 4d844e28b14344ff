package com.talterel.nexora20

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import com.google.gson.JsonObject
import com.talterel.nexora20.data.model.AskDeviceAction
import com.talterel.nexora20.ui.hop.HopMode
import com.talterel.nexora20.ui.hop.HopShowMe
import com.talterel.nexora20.ui.screens.runDeviceAction

/** Click handlers of the Ask Nexora answer cards: show a page, open a bill, run a device action. */
object NexoraPageActions {

    /** "Show it": opens the page the show block names and closes the sheet. */
    fun handlerForShow(show: JsonObject, onDismiss: () -> Unit): () -> Unit = {
        HopShowMe.go(show)
        onDismiss()
    }

    /** Opens the bill with the tapped id. */
    fun handlerForBill(): (Long) -> Unit = { id -> HopMode.openDoc.value = id }

    /**
     * The card's button passes the kind ("call", "sms", "whatsapp"). The turn is marked decided;
     * a call waits for the CALL_PHONE answer, SMS and WhatsApp open at once.
     */
    fun handlerForDeviceAction(
        context: Context,
        action: AskDeviceAction,
        callPermission: ManagedActivityResultLauncher<String, Boolean>,
        requestCall: (AskDeviceAction) -> Unit,
        turnId: Long,
        decidedTurns: MutableState<Set<Long>>,
        deviceNote: MutableState<String?>,
    ): (String) -> Unit = { kind ->
        decidedTurns.value = decidedTurns.value + turnId
        val canCall = ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) ==
            PackageManager.PERMISSION_GRANTED
        if (kind == "call" && !canCall) {
            requestCall(action)
            callPermission.launch(Manifest.permission.CALL_PHONE)
        } else {
            deviceNote.value = runDeviceAction(context, action, kind, canCall)
        }
    }
}
