package com.talterel.nexora20.data.model

/**
 * Every parameter has a default, so an absent units key stays null.
 */
data class HopUnitsData(val units: List<HopNamedMaster>? = null)
