package com.talterel.nexora20.ui.plan

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.MutableState

/** Reloads the code desk: the codes made so far and the users' plans. A failure throws. */
internal suspend fun codeDeskReload(
    token: String,
    codes: MutableState<List<ActivationCode>>,
    users: MutableState<List<PlanUser>>,
) {
    codes.value = PlanApi.listCodes(token)
    users.value = PlanApi.listUsers(token)
}

/** Reloads the team dashboard; a failure keeps the shown team and sets [error]. */
internal suspend fun reload(token: String, team: MutableState<TeamDashboard?>, error: MutableState<String?>) {
    runCatching { PlanApi.team(token) }
        .onSuccess { team.value = it }
        .onFailure { error.value = it.message }
}

/** Opens the order's payment page in the browser; when none can open it, [error] says why. */
internal fun openPage(context: Context, error: MutableState<String?>, order: BillingOrder) {
    runCatching {
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(PlanApi.payUrl(order.payPath)))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }.onFailure { error.value = it.message }
}
