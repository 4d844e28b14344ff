package com.talterel.nexora20.ui.viewmodels

import com.google.gson.reflect.TypeToken
import com.talterel.nexora20.data.model.PjpMonthData

/**
 * The subclass keeps the PjpMonthData type for Gson at runtime despite erasure.
 */
class PjpMonthDataTypeToken : TypeToken<PjpMonthData>()
