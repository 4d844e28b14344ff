package com.talterel.nexora20.data.model

/**
 * A missing "categories" key leaves null, which is not the same as an empty list.
 */
data class HopExpenseCategoriesData(val categories: List<HopExpenseCategory>? = null)
