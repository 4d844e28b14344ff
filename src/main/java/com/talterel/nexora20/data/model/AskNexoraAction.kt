package com.talterel.nexora20.data.model

/** Optional executed-action confirmation: its id, a summary line and the changed fields. */
data class AskNexoraAction(val id: Long? = null, val summary: String? = null, val fields: Map<String, Any?>? = null)
