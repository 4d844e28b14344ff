package com.talterel.nexora20.ui.hop

import com.google.gson.JsonObject

/** The WhatsApp-expenses calls of the review screen, over [HopJsonApi]. */
object Http {
    /** The review: drafts with their questions, matches and accounts. */
    suspend fun waExpenses(token: String): JsonObject =
        HopJsonApi.get(token, "/api/v1/hop/wa/review").asJsonObject

    /** Answers one draft; the reply is the whole refreshed review. */
    suspend fun waExpenseReview(token: String, id: Int, body: Map<String, Any?>): JsonObject =
        HopJsonApi.post(token, "/api/v1/hop/wa/drafts/$id", body).asJsonObject
}
