package com.talterel.nexora20.ui.screens

import com.talterel.nexora20.data.model.ArticleMaster

private class OpenArticleAction(
    private val article: ArticleMaster,
    private val onOpenArticle: (Long) -> Unit
) : () -> Unit {
    override fun invoke() {
        // Articles with a null id are never opened, so the click does nothing.
        val id = article.id ?: return
        onOpenArticle(id)
    }
}
