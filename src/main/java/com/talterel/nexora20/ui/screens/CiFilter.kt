package com.talterel.nexora20.ui.screens

/**
 * Filter choices All, NotPaid and Short, visible only in this file.
 */
private enum class CiFilter { All, NotPaid, Short }
