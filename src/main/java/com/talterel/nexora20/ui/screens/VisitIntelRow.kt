package com.talterel.nexora20.ui.screens

private sealed class VisitIntelRow {
    data class Text(val label: String, val value: String) : VisitIntelRow()
    data class Money(val label: String, val amountDisplay: String, val words: String?) : VisitIntelRow()
    /**
     * Scores are out of five unless a row sets its own max.
     */
    data class Rating(val label: String, val score: Int, val max: Int = 5) : VisitIntelRow()
    data class Qa(val question: String, val answer: String) : VisitIntelRow()
}
