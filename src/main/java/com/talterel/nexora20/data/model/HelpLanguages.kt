package com.talterel.nexora20.data.model

object HelpLanguages {
    const val EN = "en"
    const val HI = "hi"
    const val BN = "bn"
    const val TA = "ta"
    const val TE = "te"
    const val KN = "kn"
    const val ML = "ml"

    val SUPPORTED: Set<String> = setOf(EN, HI, BN, TA, TE, KN, ML)

    /**
     * The order here is the order shown in settings; it is kept apart from SUPPORTED, whose set
     * order is not used for display.
     */
    val SETTINGS_ORDER: List<String> = listOf(EN, HI, BN, TA, TE, KN, ML)

    /**
     * A null or unknown code becomes EN, so every label function below falls back to its English
     * text.
     */
    fun normalize(code: String?): String = if (code != null && code in SUPPORTED) code else EN

    /**
     * Unknown codes normalize to EN, so they show as English rather than the raw code.
     */
    fun displayName(code: String): String = when (normalize(code)) {
        HI -> "हिन्दी"
        BN -> "Bengali"
        TA -> "Tamil"
        TE -> "Telugu"
        KN -> "Kannada"
        ML -> "Malayalam"
        else -> "English"
    }

    fun stepsLabel(code: String): String = when (normalize(code)) {
        HI -> "चरण"
        BN -> "ধাপ"
        TA -> "படிகள்"
        TE -> "దశలు"
        KN -> "ಹಂತಗಳು"
        ML -> "ഘട്ടങ്ങൾ"
        else -> "Steps"
    }

    fun tipsLabel(code: String): String = when (normalize(code)) {
        HI -> "सुझाव"
        BN -> "টিপস"
        TA -> "உதவிக்குறிப்புகள்"
        TE -> "చిట్కాలు"
        KN -> "ಸಲಹೆಗಳು"
        ML -> "ടിപ്പുകൾ"
        else -> "Tips"
    }

    fun dismissLabel(code: String): String = when (normalize(code)) {
        HI -> "ठीक है"
        BN -> "ঠিক আছে"
        TA -> "புரிந்தது"
        TE -> "సరే"
        KN -> "ಸರಿ"
        ML -> "ശരി"
        else -> "Got it"
    }
}
