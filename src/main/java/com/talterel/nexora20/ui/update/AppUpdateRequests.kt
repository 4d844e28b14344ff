package com.talterel.nexora20.ui.update

import kotlinx.coroutines.flow.MutableSharedFlow

object AppUpdateRequests {
    /**
     * With no subscriber, or with the one buffer slot full, tryEmit drops the request.
     */
    internal val openRequests = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    fun openUpdate() { openRequests.tryEmit(Unit) }
}
