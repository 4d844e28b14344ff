package com.talterel.nexora20.ui.guard

import com.google.gson.Gson
import com.talterel.nexora20.ui.hop.HopJsonApi

/**
 * The Guard screen's calls, each as a [Result]. A tab's list comes as a map of "counts"
 * (critical / warning / info, from the severities alert / warn / other) and the "shown" issues.
 * Lists are the member's own ("hop"); actions carry their business.
 */
internal object DukanRepo {
    private val gson = Gson()

    /** An empty tab: zero counts and nothing shown. */
    val CLEAN: Map<String, Any?> = mapOf(
        "counts" to mapOf("critical" to 0, "warning" to 0, "info" to 0),
        "shown" to emptyList<GuardIssue>(),
    )

    /** The scan state as the server sends it (e.g. "lastScanAt"). */
    suspend fun guardState(token: String): Result<Map<String, Any?>> = runCatching {
        @Suppress("UNCHECKED_CAST")
        gson.fromJson(HopJsonApi.get(token, "/api/v1/guard/state"), Map::class.java) as Map<String, Any?>
    }

    suspend fun guardIssues(token: String): Result<Map<String, Any?>> = list(token, "open")

    suspend fun guardDismissed(token: String): Result<Map<String, Any?>> = list(token, "dismissed")

    suspend fun guardResolved(token: String): Result<Map<String, Any?>> = list(token, "resolved")

    private suspend fun list(token: String, status: String): Result<Map<String, Any?>> = runCatching {
        val shown = GuardApi.issues(token, "hop", status).issues
        mapOf(
            "counts" to mapOf(
                "critical" to shown.count { it.severity == "alert" },
                "warning" to shown.count { it.severity == "warn" },
                "info" to shown.count { it.severity != "alert" && it.severity != "warn" },
            ),
            "shown" to shown,
        )
    }

    /** The AI's explanation of one issue. */
    suspend fun guardExplain(token: String, id: Long, type: String?, title: String, detail: String?, business: String): Result<String> =
        runCatching { GuardApi.explain(token, business, id) }

    /** Dismisses the issue with the user's note. */
    suspend fun dismissIssue(token: String, business: String, id: Long, type: String?, title: String, note: String): Result<Unit> =
        runCatching {
            HopJsonApi.post(token, "/api/v1/guard/issues/$id/dismiss?business=$business",
                mapOf("note" to note, "type" to type, "title" to title))
            Unit
        }

    /** Moves a dismissed issue back to the open ones. */
    suspend fun restoreIssue(token: String, business: String, id: Long): Result<Unit> =
        runCatching { GuardApi.setStatus(token, business, id, "reopen") }
}

/** Starts a Guard scan of [business] on the server; a failure is ignored (the state stays as it was). */
internal suspend fun scanGuard(token: String, business: String) {
    runCatching { HopJsonApi.post(token, "/api/v1/guard/scan?business=$business", emptyMap()) }
}
