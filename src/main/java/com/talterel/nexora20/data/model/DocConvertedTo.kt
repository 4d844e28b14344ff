package com.talterel.nexora20.data.model

data class DocConvertedTo(
    val id: Long? = null,
    val label: String? = null,
)
