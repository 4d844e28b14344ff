package com.talterel.nexora20.util

import com.talterel.nexora20.data.local.CiArchiveUnpack
import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Rar pre-flight for upload.
 *
 * If the user picked a `.rar`, the PDFs are extracted on-device using
 * [CiArchiveUnpack.unpackRar], re-zipped, and returned as a `.zip` body.
 *
 * Other payloads pass through unchanged.
 */
object SoPackUploadPrep {

    /**
     * Returns `(bytes, filename)` ready for the multipart upload.
     *
     * - `.rar` → unpacks PDFs and returns a synthetic `.zip` body, replacing the filename's
     *   extension to `.zip`.
     * - any other input → returned as-is.
     */
    fun prepare(bytes: ByteArray, filename: String): Pair<ByteArray, String> {
        if (!looksLikeRar(bytes, filename)) {
            return bytes to filename
        }

        val pdfs = CiArchiveUnpack.unpackRar(bytes, filename)
        val zipBytes = zipPdfs(pdfs)
        // Only a trailing extension is swapped, case-insensitively; a blank result falls back to a
        // fixed name.
        val targetName = filename.replace(Regex("\\.rar$", RegexOption.IGNORE_CASE), ".zip")
            .ifBlank { "so_pack.zip" }
        // Names detected by content alone keep their extension and get one appended, e.g.
        // "pack.bin" becomes "pack.bin.zip".
        return zipBytes to if (targetName.endsWith(".zip", ignoreCase = true)) targetName else "$targetName.zip"
    }

    private fun looksLikeRar(bytes: ByteArray, filename: String): Boolean {
        // The extension alone is enough; the bytes are checked only when the name lacks it.
        if (filename.trim().endsWith(".rar", ignoreCase = true)) return true
        if (bytes.size < 7) return false
        return bytes[0] == 0x52.toByte() &&
            bytes[1] == 0x61.toByte() &&
            bytes[2] == 0x72.toByte() &&
            bytes[3] == 0x21.toByte() &&
            bytes[4] == 0x1A.toByte() &&
            bytes[5] == 0x07.toByte()
    }

    private fun zipPdfs(pdfs: List<Pair<ByteArray, String>>): ByteArray {
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zip ->
            val seen = LinkedHashSet<String>()
            for ((bytes, requestedName) in pdfs) {
                // Directory parts from either separator are dropped so all entries sit at the
                // archive root.
                val base = requestedName.substringAfterLast('/').substringAfterLast('\\').trim()
                    .ifBlank { "SO.pdf" }
                var name = base
                var n = 2
                // Duplicates are found case-insensitively and numbered before the extension, e.g.
                // "a.pdf", "A.pdf", "a.pdf" become "a.pdf", "A_2.pdf", "a_3.pdf".
                while (!seen.add(name.lowercase())) {
                    val dot = base.lastIndexOf('.')
                    name = if (dot > 0) {
                        "${base.substring(0, dot)}_$n${base.substring(dot)}"
                    } else {
                        "${base}_$n"
                    }
                    n += 1
                }
                zip.putNextEntry(ZipEntry(name))
                zip.write(bytes)
                zip.closeEntry()
            }
        }
        // Read only after the stream is closed, since closing writes the archive's trailing
        // directory.
        return out.toByteArray()
    }
}
