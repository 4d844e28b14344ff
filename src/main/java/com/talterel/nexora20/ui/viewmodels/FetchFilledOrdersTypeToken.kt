package com.talterel.nexora20.ui.viewmodels

import com.google.gson.reflect.TypeToken
import com.talterel.nexora20.data.model.FilledOrderSummary

/**
 * Gson needs this token to rebuild the cached list as List<FilledOrderSummary>.
 */
internal object FetchFilledOrdersTypeToken : TypeToken<List<FilledOrderSummary>>()
