package com.talterel.nexora20.ui.hop

/**
 * The form open on the fabric library: its kind, the record it edits and its parent; id and parent default to null when omitted.
 */
internal data class FabForm(val kind: String, val id: Int? = null, val parent: Int? = null)
