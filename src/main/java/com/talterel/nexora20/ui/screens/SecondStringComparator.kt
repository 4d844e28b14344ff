package com.talterel.nexora20.ui.screens

import java.util.Comparator
import kotlin.comparisons.compareValues

/**
 * Orders pairs by their second string only; the first values are ignored.
 */
private class SecondStringComparator<T> : Comparator<Pair<T, String>> {
    override fun compare(a: Pair<T, String>, b: Pair<T, String>): Int = compareValues(a.second, b.second)
}
