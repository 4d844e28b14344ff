package com.talterel.nexora20.data.model

/**
 * status is "success" when the call worked; error carries the server's text otherwise.
 */
data class SimpleStatusResponse(
    val status: String? = null,
    val error: String? = null,
)
