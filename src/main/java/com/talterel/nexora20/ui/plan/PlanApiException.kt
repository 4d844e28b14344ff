package com.talterel.nexora20.ui.plan

/**
 * Carries only a message, with no status code or response body attached.
 */
class PlanApiException(message: String) : Exception(message)
