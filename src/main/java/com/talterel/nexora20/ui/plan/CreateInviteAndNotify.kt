package com.talterel.nexora20.ui.plan

import androidx.compose.runtime.MutableState

internal suspend fun createInviteAndNotify(
    token: String,
    catalog: List<FeatureItem>,
    role: MutableState<String>,
    uses: MutableState<String>,
    days: MutableState<String>,
    chosen: MutableState<Set<String>>,
    onChanged: () -> Unit,
    created: MutableState<CompanyInvite?>,
    error: MutableState<String?>,
) {
    runCatching {
        // Non-numeric uses default to 1 and days to 7; features keep catalog order, skip unknown
        // chosen keys, and are null for an empty catalog.
        PlanApi.createInvite(
            token,
            role.value,
            uses.value.toIntOrNull() ?: 1,
            days.value.toIntOrNull() ?: 7,
            if (catalog.isEmpty()) null else catalog.map { it.key }.filter { it in chosen.value },
        )
    }.onSuccess { created.value = it; onChanged() }
     .onFailure { error.value = it.message }
}
