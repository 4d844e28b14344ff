package com.talterel.nexora20.ui.team

/** A location fix with its accuracy and whether it came from a mock provider. */
internal data class Here(val lat: Double, val lng: Double, val accuracy: Float, val mock: Boolean)
