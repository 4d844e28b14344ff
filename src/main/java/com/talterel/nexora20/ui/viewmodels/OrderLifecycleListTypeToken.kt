package com.talterel.nexora20.ui.viewmodels

import com.google.gson.reflect.TypeToken
import com.talterel.nexora20.data.model.OrderLifecycleListItem

/**
 * Subclassing keeps the generic element type visible to Gson at runtime.
 */
internal class OrderLifecycleListTypeToken : TypeToken<List<OrderLifecycleListItem>>()
