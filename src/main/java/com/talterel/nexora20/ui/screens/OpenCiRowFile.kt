package com.talterel.nexora20.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.talterel.nexora20.util.CiFileOpener

internal suspend fun openCiRowFile(context: Context, trackingId: Long, busy: MutableState<Boolean>) {
    CiFileOpener.openOrToast(context, trackingId)
    // Cleared only after the open attempt returns, keeping the row busy meanwhile.
    busy.value = false
}
