package com.talterel.nexora20.ui.i18n

/**
 * Per-language messages that view models show outside composition, looked up by the language
 * code they are given. Columns repeat the English text where no translation is kept.
 */
object BdUiCatalog {

    /** Messages for the SO-pack upload and FO vs SO match, keyed by the backend's error code. */
    object SoPackUpload {
        val streamMismatch = UiL7(
            "Regular and Special orders cannot be cross-matched",
            "रेगुलर और स्पेशल ऑर्डर आपस में मैच नहीं किए जा सकते",
            "Regular and Special orders cannot be cross-matched",
            "Regular and Special orders cannot be cross-matched",
            "Regular and Special orders cannot be cross-matched",
            "Regular and Special orders cannot be cross-matched",
            "Regular and Special orders cannot be cross-matched",
        )

        private val byCode = mapOf(
            "stream_mismatch" to streamMismatch,
        )

        /** The message for [code] in [lang], or null when the code has none, so the caller falls back to the server's text. */
        fun forCode(code: String?, lang: String): String? = code?.let { byCode[it.trim().lowercase()] }?.pick(lang)
    }
}
