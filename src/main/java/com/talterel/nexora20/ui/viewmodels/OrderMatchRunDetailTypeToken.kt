package com.talterel.nexora20.ui.viewmodels

import com.google.gson.reflect.TypeToken
import com.talterel.nexora20.data.model.OrderMatchRunDetail

/**
 * Supplies the Type that offline cache loads need for run details.
 */
internal object OrderMatchRunDetailTypeToken : TypeToken<OrderMatchRunDetail>()
