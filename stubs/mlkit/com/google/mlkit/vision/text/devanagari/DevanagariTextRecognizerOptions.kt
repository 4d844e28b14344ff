package com.google.mlkit.vision.text.devanagari

import com.google.mlkit.vision.text.TextRecognizerOptionsInterface
import java.util.concurrent.Executor

/**
 * Stand-in for ML Kit's Devanagari text-recognition options (the
 * com.google.mlkit:text-recognition-devanagari artifact is not served by the package registry).
 * It names the Devanagari recognizer the same way the Latin options do; with no Devanagari model
 * on the device, a recognizer built from it fails its tasks, which callers treat as "no text".
 */
class DevanagariTextRecognizerOptions private constructor(private val executor: Executor?) :
    TextRecognizerOptionsInterface {

    class Builder {
        private var executor: Executor? = null
        fun setExecutor(executor: Executor): Builder = apply { this.executor = executor }
        fun build(): DevanagariTextRecognizerOptions = DevanagariTextRecognizerOptions(executor)
    }

    override fun getLoggingEventId(): Int = 0
    override fun getLoggingLanguageOption(): Int = TextRecognizerOptionsInterface.LATIN_AND_DEVANAGARI
    override fun getConfigLabel(): String = "devanagari"
    override fun getLanguageHint(): String = "hi"
    override fun getLoggingLibraryName(): String = "play-services-mlkit-text-recognition-devanagari"
    override fun getLoggingLibraryNameForOptionalModule(): String = "optional-module-text-devanagari"
    override fun getModuleId(): String = "com.google.android.gms.vision.ocr"
    override fun getExecutor(): Executor? = executor
    override fun getIsThickClient(): Boolean = false
}
