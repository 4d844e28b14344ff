package com.talterel.nexora20.ui.plan

import androidx.compose.runtime.MutableState

internal suspend fun makeCodesAndReload(
    token: String,
    days: MutableState<Int>,
    count: MutableState<String>,
    forUser: MutableState<String>,
    note: MutableState<String>,
    made: MutableState<List<ActivationCode>>,
    codes: MutableState<List<ActivationCode>>,
    users: MutableState<List<PlanUser>>,
    error: MutableState<String?>
) {
    runCatching {
        // Only unparsable count becomes 1; zero or negatives pass through.
        val dayValue = days.value
        // 数量无法解析时按 1 处理
        val quantity = count.value.toIntOrNull() ?: 1
        // Blank fields are sent as null, not empty strings.
        val target = forUser.value.takeIf { it.isNotBlank() }
        val memo = note.value.takeIf { it.isNotBlank() }
        PlanApi.makeCodes(
            token = token,
            days = dayValue,
            count = quantity,
            forUser = target,
            note = memo
        )
    }.onSuccess { created ->
        made.value = created
        // Reload failures escape runCatching and are not written to error.
        codeDeskReload(token, codes, users)
    }.onFailure { exception ->
        error.value = exception.message
    }
}
