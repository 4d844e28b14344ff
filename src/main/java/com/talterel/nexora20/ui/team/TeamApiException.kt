package com.talterel.nexora20.ui.team

/**
 * Carries an optional machine-readable `code` alongside the error message,
 * so callers can branch on it.
 */
class TeamApiException(val code: String?, message: String) : Exception(message)
