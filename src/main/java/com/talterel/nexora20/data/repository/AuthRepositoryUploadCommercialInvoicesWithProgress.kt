/*
 * Turns uploaded files (bytes plus name) into commercial-invoice ingests on the server and reports
 * progress text through onProgress. expandCiUploads first splits the uploads into individual PDFs.
 * If a lone RAR cannot be split, ingestRarViaServer handles it and its response is returned as is.
 * Otherwise each PDF goes through ingestOneCommercialInvoice in turn, and each result row feeds
 * running counters in a summary object.
 */
package com.talterel.nexora20.data.repository

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.talterel.nexora20.data.api.RetrofitClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun AuthRepository.uploadCommercialInvoicesWithProgress(
    files: List<Pair<ByteArray, String>>,
    onProgress: (String) -> Unit,
    token: String
): JsonObject = withContext(Dispatchers.IO) {
    // Empty input fails before any client is built or any progress is reported.
    if (files.isEmpty()) throw AuthRepository.SoPackBusinessException("Choose a PDF, ZIP, or RAR")

    val client = RetrofitClient.soPackAnalyzeClient()
    // base never ends with a slash.
    val base = RetrofitClient.getBaseUrl().trimEnd('/')

    onProgress("Unpacking PDF / ZIP / RAR…")
    val pdfs: List<Pair<ByteArray, String>> = try {
        expandCiUploads(files)
    } catch (e: Exception) {
        // The fallback needs exactly one file that is a RAR by its extension (any case) or by its
        // leading bytes; two files where one is a RAR still fail here.
        val rarOnly = files.size == 1 &&
            (files[0].second.endsWith(".rar", ignoreCase = true) || startsWithRar(files[0].first))
        if (!rarOnly) {
            // An existing SoPackBusinessException is rethrown unchanged, and any other exception
            // is wrapped with its message.
            throw if (e is AuthRepository.SoPackBusinessException) e
            else AuthRepository.SoPackBusinessException(e.message ?: "Could not read archive")
        }
        // A single RAR that could not be unpacked here goes to the server,
        // which unpacks and ingests it itself.
        onProgress("Reading RAR on Nexora server…")
        return@withContext ingestRarViaServer(
            client = client,
            base = base,
            token = token,
            bytes = files[0].first,
            filename = files[0].second
        )
    }
    if (pdfs.isEmpty()) throw AuthRepository.SoPackBusinessException("No commercial invoice PDFs found")

    val results = JsonArray()
    var saved = 0
    var dups = 0
    var review = 0
    var errors = 0
    var trackOk = 0

    pdfs.forEachIndexed { index, (bytes, fileName) ->
        val label = fileName.ifBlank { "CI.pdf" }
        onProgress("Reading ${index + 1}/${pdfs.size} — $label")

        val row: JsonObject = try {
            ingestOneCommercialInvoice(client, base, token, bytes, label)
        } catch (e: AuthRepository.SoPackBusinessException) {
            // A business error whose message mentions login, authorization or 401 (any case)
            // aborts the whole batch; any other error only marks this file "bad" and the loop goes
            // on.
            if (e.message?.contains("Not logged in", true) == true) throw e
            if (e.message?.contains("authorization", true) == true) throw e
            if (e.message?.contains("401", true) == true) throw e
            ciBulkRow(label, "bad", e.message ?: "Failed")
        } catch (e: Exception) {
            ciBulkRow(label, "bad", e.message ?: "Failed")
        }
        results.add(row)
        // A state other than ok, dup or review, including a missing one, counts as failed, so
        // saved, duplicates, review and failed always add up to total.
        when (row.get("state")?.asString) {
            "ok" -> saved++
            "dup" -> dups++
            "review" -> review++
            else -> errors++
        }
        if (row.get("tracking_restored")?.asBoolean == true) trackOk++
    }

    JsonObject().apply {
        addProperty("saved", saved)
        addProperty("duplicates", dups)
        addProperty("review", review)
        addProperty("failed", errors)
        addProperty("tracking_restored_count", trackOk)
        addProperty("total", pdfs.size)
        add("results", results)
    }
}
