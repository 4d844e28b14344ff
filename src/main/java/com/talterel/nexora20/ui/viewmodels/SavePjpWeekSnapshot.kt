package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.PjpWeekData

internal suspend fun BdOperationsViewModel.savePjpWeekSnapshot(uid: Long, data: PjpWeekData) {
    // The fixed key means every week snapshot for a uid shares one entry.
    deps.offlineCache.save(uid, "pjp_week", data)
}
