package com.talterel.nexora20.util

/**
 * The two scan stages, declared with LOCAL before CLOUD.
 */
enum class VisitingCardScanStage { LOCAL, CLOUD }
