package com.talterel.nexora20.ui.screens

/** Sub-views inside a DSR report. */
private enum class DsrDetailTab { FullReport, DsrHo }
