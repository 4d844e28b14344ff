package com.talterel.nexora20.ui.hop

import androidx.compose.runtime.mutableStateOf
import com.google.gson.JsonObject

/**
 * In-place "show me" tour state. `target` holds the current tour step
 * description, `step` the index within it. [go] starts a tour: it resets
 * the step, queues an app-settings section jump when the target asks for
 * one, and navigates to the target's page.
 */
object HopShowMe {
    val target = mutableStateOf<JsonObject?>(null)
    val step = mutableStateOf(0)

    fun go(t: JsonObject) {
        target.value = t
        step.value = 0
        val section = t.s("section")
        // A section jump is queued only for the app_settings page; a blank section leaves any
        // earlier pending jump in place.
        if (t.s("page") == "app_settings" && section.isNotBlank()) {
            HopSettingsJump.page.value = section
        }
        // Target and step are already set when navigation is requested, so the new page sees the
        // fresh tour state.
        HopMode.navigate.value = t.s("page")
    }

    /**
     * True when the current target's "setting" equals [key].
     */
    fun settingLit(key: String): Boolean = target.value?.s("setting") == key
}
