package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

data class CiArticleMatch(
    val status: String? = null,
    val message: String? = null,
    @SerializedName("ci_item_key") val ciItemKey: String? = null,
    @SerializedName("article_id") val articleId: Long? = null,
    @SerializedName("match_method") val matchMethod: String? = null,
    val article: CiArticleMatchHit? = null,
    @SerializedName("closest_article") val closestArticle: CiArticleMatchHit? = null,
) {
    /**
     * A null status yields false, and "MATCHED" in any case counts as matched.
     */
    val isMatched: Boolean get() = status.equals("matched", ignoreCase = true)
}
