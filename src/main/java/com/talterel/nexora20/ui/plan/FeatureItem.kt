package com.talterel.nexora20.ui.plan

/** One feature of the company's plan catalog, by its key (e.g. "attendance"). */
data class FeatureItem(
    val key: String = "",
)
