package com.talterel.nexora20.ui.hop

/** Default content type for list items: always null. */
val NoContentType: (Any?) -> Nothing? = { null }
