package com.talterel.nexora20.ui.screens

/**
 * Question and answer start blank; localId tells apart rows whose text is identical.
 */
internal data class FreeQaRow(
    val localId: Long,
    val question: String = "",
    val answer: String = ""
)
