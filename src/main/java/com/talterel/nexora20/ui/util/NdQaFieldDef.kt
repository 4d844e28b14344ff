package com.talterel.nexora20.ui.util

/**
 * alternateAnswerKey defaults to null, so a definition needs only key and question.
 */
data class NdQaFieldDef(
    val key: String,
    val question: String,
    val alternateAnswerKey: String? = null,
)
