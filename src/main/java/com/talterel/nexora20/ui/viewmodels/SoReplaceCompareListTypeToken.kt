package com.talterel.nexora20.ui.viewmodels

import com.google.gson.reflect.TypeToken
import com.talterel.nexora20.data.model.SoReplaceCompare

/**
 * A named subclass keeps the List element type, which erasure would otherwise drop, so Gson builds
 * SoReplaceCompare items.
 */
class SoReplaceCompareListTypeToken : TypeToken<List<SoReplaceCompare>>()
