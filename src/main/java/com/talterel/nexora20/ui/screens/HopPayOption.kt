package com.talterel.nexora20.ui.screens

/** Payment mode with an optional account and its display label. */
internal data class HopPayOption(val mode: String, val accountId: Long?, val label: String)
