package com.talterel.nexora20.ui.update

/**
 * releases is null, not an empty list, when the JSON omits it.
 */
internal data class ReleasesData(val releases: List<PublishedRelease>? = null)
