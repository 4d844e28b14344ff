package com.talterel.nexora20.ui.screens

// ── Builder ───────────────────────────────────────────────────────────────────

fun helpContent(
    en: BdHelpLocale,
    hi: BdHelpLocale,
    bn: BdHelpLocale,
    ta: BdHelpLocale,
    te: BdHelpLocale,
    kn: BdHelpLocale,
    ml: BdHelpLocale,
) = BdHelpContent(
    mapOf(
        "en" to en, "hi" to hi, "bn" to bn, "ta" to ta, "te" to te, "kn" to kn, "ml" to ml,
    ),
)
