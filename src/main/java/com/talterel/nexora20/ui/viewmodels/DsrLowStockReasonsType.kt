package com.talterel.nexora20.ui.viewmodels

import com.google.gson.reflect.TypeToken

// Captures the generic List<String> type for the cache lookup.
class DsrLowStockReasonsType : TypeToken<List<String>>()
