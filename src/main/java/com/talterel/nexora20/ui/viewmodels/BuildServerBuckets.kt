package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.PendingSoApiItem
import com.talterel.nexora20.ui.screens.buildPendingSoBucketsFromServer

/**
 * Only forwards to buildPendingSoBucketsFromServer, adding no filtering or ordering.
 */
internal fun buildServerBuckets(items: List<PendingSoApiItem>) = buildPendingSoBucketsFromServer(items)
