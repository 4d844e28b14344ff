package com.talterel.nexora20.ui.screens

/** Seven parallel string lists, one per language (en, hi, bn, ta, te, kn, ml). */
data class SevenStringLists(
    val en: List<String>, val hi: List<String>, val bn: List<String>, val ta: List<String>,
    val te: List<String>, val kn: List<String>, val ml: List<String>,
) { companion object { fun empty() = SevenStringLists(emptyList(), emptyList(), emptyList(), emptyList(), emptyList(), emptyList(), emptyList()) } }
