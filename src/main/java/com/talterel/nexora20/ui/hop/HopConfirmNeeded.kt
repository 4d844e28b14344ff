package com.talterel.nexora20.ui.hop

/** Raised when an action has to be confirmed before it can go ahead. */
class HopConfirmNeeded(message: String) : Exception(message)
