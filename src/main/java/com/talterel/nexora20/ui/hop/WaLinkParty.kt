package com.talterel.nexora20.ui.hop

import android.content.Context

/** Link one chat (all its extraction ids) to a ledger party. */
internal suspend fun linkParty(ctx: Context, who: Pair<String, Int>, ids: List<Int>) {
    // Any failure, including fetching the token, is rethrown to the caller.
    runCatching {
        val t = tokenFrom(ctx)
        HopJsonApi.post(t, "/api/v1/hop/wa/link-party", mapOf(
            "party_type" to who.first, "party_id" to who.second, "ids" to ids))
    }.getOrThrow()
}
