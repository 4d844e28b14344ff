package com.talterel.nexora20.ui.screens

import kotlinx.coroutines.flow.MutableSharedFlow

/** Emits when a payment changes, so listening screens can reload. */
object PaymentEvents {
    /**
     * One spare slot lets tryEmit succeed while a collector is busy. With replay 0, events sent
     * with no collector are lost.
     */
    val changed = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
}
