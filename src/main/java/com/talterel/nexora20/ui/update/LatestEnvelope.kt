package com.talterel.nexora20.ui.update

/**
 * Wraps an AppRelease under success/data; data may be absent.
 */
internal data class LatestEnvelope(val success: Boolean? = true, val data: AppRelease? = null)
