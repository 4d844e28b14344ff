package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.PjpWeekData

/**
 * Reads the same fixed "pjp_week" key that savePjpWeekSnapshot writes for this uid.
 */
internal suspend fun BdOperationsViewModel.loadCachedPjpWeek(uid: Long): PjpWeekData? =
    deps.offlineCache.load(uid, "pjp_week", PjpWeekDataTypeToken().type)
