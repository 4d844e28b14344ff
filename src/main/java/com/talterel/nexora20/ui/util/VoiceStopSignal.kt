package com.talterel.nexora20.ui.util

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Broadcasts a request for active voice recognition to stop.
 * Listeners collect [events]; [trigger] emits without suspending.
 */
object VoiceStopSignal {
    /**
     * One buffer slot lets tryEmit succeed without suspending; with no collector the event is
     * dropped.
     */
    private val _events = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val events: SharedFlow<Unit> = _events.asSharedFlow()

    fun trigger() { _events.tryEmit(Unit) }
}
