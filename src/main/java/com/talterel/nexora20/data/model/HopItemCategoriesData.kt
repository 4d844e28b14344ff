package com.talterel.nexora20.data.model

/**
 * Every parameter has a default, so Kotlin generates a no-arg constructor, and an absent
 * categories key stays null.
 */
data class HopItemCategoriesData(val categories: List<HopNamedMaster>? = null)
