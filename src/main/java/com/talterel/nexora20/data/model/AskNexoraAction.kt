package com.talterel.nexora20.data.model

/** Optional executed-action confirmation: its id and a summary line. */
data class AskNexoraAction(val id: Long? = null, val summary: String? = null)
