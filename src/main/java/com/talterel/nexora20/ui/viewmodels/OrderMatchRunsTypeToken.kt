package com.talterel.nexora20.ui.viewmodels

import com.google.gson.reflect.TypeToken
import com.talterel.nexora20.data.model.OrderMatchRunSummary

/**
 * Subclass captures List<OrderMatchRunSummary> so Gson can rebuild elements despite erasure.
 */
internal class OrderMatchRunsTypeToken : TypeToken<List<OrderMatchRunSummary>>()
