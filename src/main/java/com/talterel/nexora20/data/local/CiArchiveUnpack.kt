package com.talterel.nexora20.data.local

import com.github.junrar.Archive
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.RandomAccessFile
import net.sf.sevenzipjbinding.ExtractOperationResult
import net.sf.sevenzipjbinding.IInArchive
import net.sf.sevenzipjbinding.PropID
import net.sf.sevenzipjbinding.SevenZip
import net.sf.sevenzipjbinding.impl.RandomAccessFileInStream

internal object CiArchiveUnpack {

    fun unpackRar(bytes: ByteArray, archiveName: String): List<Pair<ByteArray, String>> {
        // RAR5 archives go straight to 7-Zip-JBinding.
        if (isRar5(bytes)) return unpackRarSevenZip(bytes, archiveName)
        // Older RAR versions: try junrar, fall back to 7-Zip-JBinding if needed.
        return try {
            unpackRarJunrar(bytes, archiveName)
        } catch (e: Exception) {
            // Any junrar failure, including finding no PDFs, falls back here, so a PDF-free
            // archive is read twice and the error comes from 7-Zip.
            unpackRarSevenZip(bytes, archiveName)
        }
    }

    private fun unpackRarJunrar(bytes: ByteArray, archiveName: String): List<Pair<ByteArray, String>> {
        val out = mutableListOf<Pair<ByteArray, String>>()
        Archive(ByteArrayInputStream(bytes)).use { archive ->
            for (header in archive.fileHeaders ?: emptyList()) {
                if (header.isDirectory) continue
                // Folders are dropped from names, so entries in different folders can share a
                // name.
                val name = basename(header.fileName)
                if (!name.endsWith(".pdf", ignoreCase = true)) continue
                val bos = ByteArrayOutputStream()
                archive.extractFile(header, bos)
                out.add(bos.toByteArray() to name)
            }
        }
        // An empty result is an error, never an empty list.
        if (out.isEmpty()) throw IllegalStateException("No PDFs inside $archiveName")
        return out
    }

    private fun unpackRarSevenZip(bytes: ByteArray, archiveName: String): List<Pair<ByteArray, String>> {
        // 7-Zip-JBinding reads through a RandomAccessFile, so the bytes are copied to a temp file,
        // which is deleted in finally.
        val temp = File.createTempFile("nexora-ci-", ".rar")
        var raf: RandomAccessFile? = null
        var archive: IInArchive? = null
        val out = mutableListOf<Pair<ByteArray, String>>()
        try {
            temp.writeBytes(bytes)
            raf = RandomAccessFile(temp, "r")
            val inStream = RandomAccessFileInStream(raf)
            archive = SevenZip.openInArchive(null, inStream)
            val count = archive.numberOfItems
            for (i in 0 until count) {
                if (isFolder(archive.getProperty(i, PropID.IS_FOLDER))) continue
                val path = archive.getStringProperty(i, PropID.PATH) ?: ""
                val name = basename(path)
                if (!name.endsWith(".pdf", ignoreCase = true)) continue
                val bos = ByteArrayOutputStream()
                val result = archive.extractSlow(i) { data ->
                    if (data != null && data.isNotEmpty()) bos.write(data)
                    // Reports the whole chunk as consumed; a null chunk counts as 0 bytes.
                    data?.size ?: 0
                }
                // One failed entry aborts the whole archive rather than returning the other PDFs.
                if (result != ExtractOperationResult.OK) {
                    throw IllegalStateException(
                        "Could not extract $name from $archiveName ($result)"
                    )
                }
                out.add(bos.toByteArray() to name)
            }
            if (out.isEmpty()) throw IllegalStateException("No PDFs inside $archiveName")
        } finally {
            // Close errors are ignored so the temp file is still deleted and any exception from
            // the try block is not replaced.
            try {
                archive?.close()
            } catch (e: Exception) {
            }
            try {
                raf?.close()
            } catch (e: Exception) {
            }
            temp.delete()
        }
        return out
    }

    // Signature "Rar!\u001a\u0007\u0001" marks a RAR5 archive.
    fun isRar5(bytes: ByteArray): Boolean =
        bytes.size >= 8 &&
            bytes[0] == 0x52.toByte() &&
            bytes[1] == 0x61.toByte() &&
            bytes[2] == 0x72.toByte() &&
            bytes[3] == 0x21.toByte() &&
            bytes[4] == 0x1A.toByte() &&
            bytes[5] == 0x07.toByte() &&
            bytes[6] == 0x01.toByte()

    /**
     * IS_FOLDER may come back as Boolean or as a number; any other value counts as a file.
     */
    private fun isFolder(value: Any?): Boolean =
        when (value) {
            is Boolean -> value
            is Number -> value.toInt() != 0
            else -> false
        }

    // Last path segment, accepting both '/' and '\' as separators.
    private fun basename(raw: String?): String =
        (raw ?: "").replace('\\', '/').substringAfterLast('/').trim()
}
