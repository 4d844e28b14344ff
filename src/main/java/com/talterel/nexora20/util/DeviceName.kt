/*
 * Builds a one-line device label from the user-set device name and the manufacturer and model,
 * with a fixed fallback when the model part is empty.
 */
package com.talterel.nexora20.util

import android.content.Context
import android.os.Build
import android.provider.Settings

/**
 * Human-readable name for this device: the user-set device name (global `device_name`
 * setting, else the secure `bluetooth_name` setting) when it can be read and is not
 * already part of the model name, followed by manufacturer + model.
 */
object DeviceName {
    /**
     * Reaches the current Application by reflection so that label works without a context passed
     * in, and any failure gives null, in which case the user-set name is skipped.
     */
    private fun appContext(): Context? = runCatching {
        Class.forName("android.app.ActivityThread")
            .getMethod("currentApplication").invoke(null) as? Context
    }.getOrNull()

    fun label(context: Context? = appContext()): String {
        val manufacturer = Build.MANUFACTURER.replaceFirstChar { it.uppercase() }
        val modelPart = listOf(manufacturer, Build.MODEL)
            .map { it.orEmpty().trim() }
            .filter { it.isNotEmpty() }
            .distinct()
            .joinToString(" ")

        val bluetoothName = context
            ?.let { c ->
                runCatching { Settings.Global.getString(c.contentResolver, "device_name") }
                    .getOrNull()
                    ?: runCatching {
                        Settings.Secure.getString(c.contentResolver, "bluetooth_name")
                    }.getOrNull()
            }
            ?.trim()
            ?.takeIf { it.isNotEmpty() && !modelPart.contains(it, ignoreCase = true) }

        // An empty model part becomes "Android phone", and the joined result is cut to 120
        // characters.
        return listOfNotNull(bluetoothName, modelPart.ifEmpty { "Android phone" })
            .joinToString(" · ")
            .take(120)
    }
}
