package com.talterel.nexora20.ui.screens

import com.talterel.nexora20.ui.hop.REPORTS

/** Page key -> label of the screens a link can open besides the drawer's: the reports. */
fun hopScreensForLink(): List<Pair<String, String>> = REPORTS.map { it.key to "Reports → ${it.name}" }
