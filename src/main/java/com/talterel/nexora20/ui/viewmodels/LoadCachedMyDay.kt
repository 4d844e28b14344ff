package com.talterel.nexora20.ui.viewmodels

import com.google.gson.reflect.TypeToken
import com.talterel.nexora20.data.model.BdMyDayState

internal class LoadCachedMyDay(
    private val viewModel: BdOperationsViewModel,
    private val uid: Long,
) {
    fun execute(): BdMyDayState? {
        // Key "my_day" must match SaveMyDay, or saved state for this uid is never read.
        return viewModel.deps.offlineCache.load(
            uid,
            "my_day", object : TypeToken<BdMyDayState>() {}.type
        )
    }
}
