package com.talterel.nexora20.util

import android.graphics.BitmapFactory
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.devanagari.DevanagariTextRecognizerOptions
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import com.talterel.nexora20.data.model.VisitingCardFields
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * On-device visiting-card OCR (ML Kit) with bilingual support.
 *
 * Runs the Latin recognizer first, then the Devanagari recognizer, then merges
 * the two raw strings line-by-line so text from both scripts reaches
 * [VisitingCardLocalParser].
 */
object VisitingCardLocalOcr {

    /** Scans [imageBytes], returning parsed fields + the raw merged OCR text. */
    suspend fun scan(imageBytes: ByteArray): Pair<VisitingCardFields, String> = withContext(Dispatchers.Default) {
        // Undecodable bytes yield empty fields and empty text rather than an exception.
        val bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
            ?: return@withContext VisitingCardFields() to ""

        val image = InputImage.fromBitmap(bitmap, 0)

        val fullText = mergeOcrText(
            latin = recognizeLatin(image),
            devanagari = recognizeDevanagari(image)
        )
        // The InputImage keeps a reference to the bitmap, so it is released only after both recognizers ran.
        bitmap.recycle()
        VisitingCardLocalParser.parseRawText(fullText) to fullText
    }

    internal suspend fun recognizeLatin(image: InputImage): String {
        val recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
        // Each call creates its own client, which is closed even when recognition fails.
        return try {
            runRecognizer(recognizer, image)
        } finally {
            recognizer.close()
        }
    }

    internal suspend fun recognizeDevanagari(image: InputImage): String {
        val recognizer = TextRecognition.getClient(DevanagariTextRecognizerOptions.Builder().build())
        return try {
            runRecognizer(recognizer, image)
        } finally {
            recognizer.close()
        }
    }

    /**
     * Failure and cancellation both resume with an empty string instead of throwing, so one
     * failing recognizer still lets the other's text reach the merge.
     */
    private suspend fun runRecognizer(
        recognizer: TextRecognizer,
        image: InputImage
    ): String = suspendCancellableCoroutine { cont ->
        recognizer.process(image)
            .addOnSuccessListener { result -> cont.resume(result.text.orEmpty()) }
            .addOnFailureListener { cont.resume("") }
            .addOnCanceledListener { cont.resume("") }
    }

    /**
     * Merges two OCR outputs: non-blank lines of the shorter text that the longer
     * text does not already contain (case-insensitive) are appended to the longer one.
     */
    internal fun mergeOcrText(latin: String, devanagari: String): String {
        // A blank input returns the other text unchanged, even if that one is also blank.
        if (latin.isBlank()) return devanagari
        if (devanagari.isBlank()) return latin
        // Use whichever string is longer as the base, then append unique lines from the other.
        val (base, other) = if (latin.length >= devanagari.length) latin to devanagari else devanagari to latin
        // This is a substring check, not a line match: "acme" is dropped when the base holds "Acme
        // Ltd". Lines kept from the shorter text retain their original order.
        val extra = other.lines()
            .filter { it.isNotBlank() && !base.contains(it, ignoreCase = true) }
        return if (extra.isEmpty()) base else base + "\n" + extra.joinToString("\n")
    }
}
