package com.talterel.nexora20.ui.viewmodels

import com.google.gson.reflect.TypeToken
import com.talterel.nexora20.data.model.FilledOrderSummary

/**
 * Subclassing TypeToken keeps the List<FilledOrderSummary> element type that generic erasure
 * drops.
 */
internal object EnsureFilledOrdersTypeToken : TypeToken<List<FilledOrderSummary>>()
