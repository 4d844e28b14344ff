package com.talterel.nexora20.ui.viewmodels

import android.util.Log
import com.talterel.nexora20.data.model.VisitingCardFields
import com.talterel.nexora20.ui.viewmodels.core.NexoraViewModelDeps
import com.talterel.nexora20.ui.viewmodels.core.plainHttpError
import com.talterel.nexora20.util.LocalCardConfidence
import com.talterel.nexora20.util.VisitingCardLocalOcr
import com.talterel.nexora20.util.VisitingCardLocalParser
import com.talterel.nexora20.util.VisitingCardScanStage
import com.talterel.nexora20.util.withColdStartRetry
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first

class BdOperationsViewModel(
    internal val deps: NexoraViewModelDeps,
) {

    // ── Visiting card scanning (AI) ─────────────────────────────────────────
    private val _isScanningCard = MutableStateFlow(false)
    private val _scanCardStage = MutableStateFlow<VisitingCardScanStage?>(null)
    private val _scannedCardFields = MutableStateFlow<VisitingCardFields?>(null)
    private val _scanCardNote = MutableStateFlow<String?>(null)

    suspend fun scanVisitingCard(imageBytes: ByteArray): VisitingCardFields? {
        // Earlier results are cleared first so a previous card's fields or note never show during
        // a new scan.
        _isScanningCard.value = true
        _scanCardNote.value = null
        _scannedCardFields.value = null
        _scanCardStage.value = VisitingCardScanStage.LOCAL
        var localFields: VisitingCardFields? = null

        // The finally block also runs on the early returns inside, so the busy flag and stage are
        // always reset.
        return try {
            // Phase 1: on-device OCR + heuristics (no network).
            try {
                val (local, _) = VisitingCardLocalOcr.scan(imageBytes)
                localFields = local
                val confidence = VisitingCardLocalParser.localConfidence(local)
                if (confidence == LocalCardConfidence.HIGH) {
                    _scannedCardFields.value = local
                    _scanCardNote.value = "Read on your phone — please verify every field before saving."
                    return local
                }
            } catch (e: Exception) {
                // After a local failure localFields stays null, so later failures cannot fall back
                // to a phone read.
                Log.w("AuthViewModel", "local card OCR failed, falling back to cloud", e)
            }

            // Phase 2: cloud only when on-device read was not confident.
            _scanCardStage.value = VisitingCardScanStage.CLOUD
            val token = deps.tokenManager.accessToken.first()
                ?: return run {
                    if (localFields != null && VisitingCardLocalParser.hasCoreFields(localFields)) {
                        _scannedCardFields.value = localFields
                        _scanCardNote.value = "Not logged in for AI backup — using phone read. Verify fields."
                        return localFields
                    }
                    _scanCardNote.value = "Not logged in"
                    null
                }

            val response = withColdStartRetry(45_000L, 8_000L) {
                deps.repository.scanVisitingCard(token, imageBytes, "card.jpg")
            }
            val body = response.body()
            if (!response.isSuccessful || body?.success != true || body.data == null) {
                if (localFields != null && VisitingCardLocalParser.hasCoreFields(localFields)) {
                    _scannedCardFields.value = localFields
                    _scanCardNote.value = "AI backup failed — using phone read. Verify every field."
                    return localFields
                }
                _scanCardNote.value = body?.error?.message
                    ?: plainHttpError("Card scan failed", response)
                return null
            }

            val data = body.data
            val merged = mergeCardScanFields(localFields, data.fields)
            _scannedCardFields.value = merged
            _scanCardNote.value = when {
                // The note depends on whether the cloud fields alone have core fields, not the
                // merged result.
                data.fields != null && VisitingCardLocalParser.hasCoreFields(data.fields) ->
                    data.note ?: "AI read complete — please verify every field before saving."
                localFields != null && VisitingCardLocalParser.hasCoreFields(localFields) ->
                    "AI could not improve the read — using phone scan. Verify fields."
                else -> data.note ?: "Card scan failed — fill fields manually."
            }
            // The flow keeps the merged fields even when they lack core fields, but the caller
            // then gets null, so a partial read can still be shown for manual completion.
            merged?.takeIf { VisitingCardLocalParser.hasCoreFields(it) }
        } catch (e: Exception) {
            if (localFields != null && VisitingCardLocalParser.hasCoreFields(localFields)) {
                _scannedCardFields.value = localFields
                _scanCardNote.value = "Network error — using phone read. Verify every field."
                return localFields
            }
            _scanCardNote.value = e.message ?: "Network error. Check connection and retry."
            Log.e("BdOps", "scanVisitingCard", e)
            null
        } finally {
            _isScanningCard.value = false
            _scanCardStage.value = null
        }
    }

    /** Prefer cloud fields; fill gaps from on-device read. */
    fun mergeCardScanFields(
        local: VisitingCardFields?,
        cloud: VisitingCardFields?,
    ): VisitingCardFields? {
        // When one side is null, the other is returned as is, without trimming.
        if (local == null) return cloud
        if (cloud == null) return local
        // The cloud value wins only when it is non-blank after trimming. For example, local " Acme
        // " with cloud "  " gives "Acme", and two blanks give null.
        fun pick(a: String?, b: String?) = b?.trim()?.takeIf { it.isNotBlank() } ?: a?.trim()?.takeIf { it.isNotBlank() }
        return VisitingCardFields(
            company = pick(local.company, cloud.company),
            contactPerson = pick(local.contactPerson, cloud.contactPerson),
            designation = pick(local.designation, cloud.designation),
            mobile = pick(local.mobile, cloud.mobile),
            email = pick(local.email, cloud.email),
            website = pick(local.website, cloud.website),
            address = pick(local.address, cloud.address),
            city = pick(local.city, cloud.city),
            gstNo = pick(local.gstNo, cloud.gstNo),
            pan = pick(local.pan, cloud.pan),
            customerType = pick(local.customerType, cloud.customerType),
            remarks = listOfNotNull(local.remarks?.trim()?.takeIf { it.isNotBlank() }, cloud.remarks?.trim()?.takeIf { it.isNotBlank() })
                .joinToString(" | ").takeIf { it.isNotBlank() },
        )
    }

    /**
     * The busy flag is left alone because a running scan resets it when it finishes.
     */
    fun clearScannedCard() {
        _scannedCardFields.value = null
        _scanCardNote.value = null
        _scanCardStage.value = null
    }
}
