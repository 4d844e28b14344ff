package com.talterel.nexora20.ui.update

/**
 * Unlike LatestEnvelope, maps no success field, so only data is parsed.
 */
internal data class ReleasesEnvelope(val data: ReleasesData? = null)
