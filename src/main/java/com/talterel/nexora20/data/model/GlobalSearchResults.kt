package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every list is nullable because a JSON null overrides the empty default. Callers should go
 * through isEmpty and totalCount, which treat a null list as empty.
 */
data class GlobalSearchResults(
    val distributors: List<GlobalSearchPartyHit>? = emptyList(),
    val retailers: List<GlobalSearchPartyHit>? = emptyList(),
    val orders: List<GlobalSearchOrderHit>? = emptyList(),
    val stock: List<GlobalSearchStockHit>? = emptyList(),
    @SerializedName("article_master")
    val articleMaster: List<GlobalSearchArticleHit>? = emptyList()
) {
    /**
     * This is true only when all five categories are null or empty.
     */
    fun isEmpty(): Boolean {
        return distributors.isNullOrEmpty() &&
                retailers.isNullOrEmpty() &&
                orders.isNullOrEmpty() &&
                stock.isNullOrEmpty() &&
                articleMaster.isNullOrEmpty()
    }

    /**
     * A null list counts as zero. For example, 2 distributors, null orders and 3 stock hits give
     * 5.
     */
    fun totalCount(): Int {
        return (distributors?.size ?: 0) +
                (retailers?.size ?: 0) +
                (orders?.size ?: 0) +
                (stock?.size ?: 0) +
                (articleMaster?.size ?: 0)
    }
}
