package com.talterel.nexora20.ui.hop

/**
 * Private to this file; id and parent default to null when omitted.
 */
private data class FabForm(val kind: String, val id: Int? = null, val parent: Int? = null)
