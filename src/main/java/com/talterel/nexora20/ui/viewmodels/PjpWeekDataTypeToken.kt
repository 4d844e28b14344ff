package com.talterel.nexora20.ui.viewmodels

import com.google.gson.reflect.TypeToken
import com.talterel.nexora20.data.model.PjpWeekData

/**
 * The subclass keeps the PjpWeekData type for Gson at runtime despite erasure.
 */
class PjpWeekDataTypeToken : TypeToken<PjpWeekData>()
