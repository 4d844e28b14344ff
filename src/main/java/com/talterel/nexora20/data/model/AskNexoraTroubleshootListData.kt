package com.talterel.nexora20.data.model

/**
 * Nothing ties count to questions.size; either may be null.
 */
data class AskNexoraTroubleshootListData(
    val questions: List<AskNexoraTroubleshootEntry>? = null,
    val count: Int? = null,
)
