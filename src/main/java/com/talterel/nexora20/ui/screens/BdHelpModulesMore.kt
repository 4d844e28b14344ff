package com.talterel.nexora20.ui.screens

// ── Batch helper: one locale per language, optional Hindi override ───────────

fun sevenLocaleHelp(
    titles: SevenStrings,
    intros: SevenStrings,
    steps: SevenStringLists,
    tips: SevenStringLists = SevenStringLists.empty(),
    hiOverride: BdHelpLocale? = null,
): BdHelpContent = helpContent(
    en = BdHelpLocale(titles.en, intros.en, steps.en, tips.en),
    hi = hiOverride ?: BdHelpLocale(titles.hi, intros.hi, steps.hi, tips.hi),
    bn = BdHelpLocale(titles.bn, intros.bn, steps.bn, tips.bn),
    ta = BdHelpLocale(titles.ta, intros.ta, steps.ta, tips.ta),
    te = BdHelpLocale(titles.te, intros.te, steps.te, tips.te),
    kn = BdHelpLocale(titles.kn, intros.kn, steps.kn, tips.kn),
    ml = BdHelpLocale(titles.ml, intros.ml, steps.ml, tips.ml),
)
