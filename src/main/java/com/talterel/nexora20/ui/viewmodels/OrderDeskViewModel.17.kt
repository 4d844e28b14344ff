package com.talterel.nexora20.ui.viewmodels

import com.google.gson.JsonObject
import com.talterel.nexora20.data.model.FilledOrderSummary
import com.talterel.nexora20.data.model.SoDirectAmConfirmPrompt
import com.talterel.nexora20.data.model.SoPackAnalyzeData
import com.talterel.nexora20.data.model.SoPackFoPickPrompt
import com.talterel.nexora20.data.model.SoReplaceConfirmPrompt
import com.talterel.nexora20.data.model.SoSplitOrAdditionalPrompt
import com.talterel.nexora20.ui.screens.orderDeskCategoryOnly
import com.talterel.nexora20.ui.screens.resolveSoPackCategoryHint
import kotlinx.coroutines.flow.MutableStateFlow
import java.util.Locale

class OrderDeskViewModel {
    private val _soPackAnalyze = MutableStateFlow<SoPackAnalyzeData?>(null)

    private val _isSoPackUploading = MutableStateFlow(false)

    private val _soPackError = MutableStateFlow<String?>(null)

    private val _soPackFoPickPrompt = MutableStateFlow<SoPackFoPickPrompt?>(null)

    private val _soReplaceConfirmPrompt = MutableStateFlow<SoReplaceConfirmPrompt?>(null)

    private val _soSplitOrAdditionalPrompt = MutableStateFlow<SoSplitOrAdditionalPrompt?>(null)

    private var soPackPendingMatchFoId: Long? = null
    private var soPackRawPayload: JsonObject? = null

    private val _soDirectAmPrompt = MutableStateFlow<SoDirectAmConfirmPrompt?>(null)

    fun resolveSoPackBuyerLabel(payload: JsonObject, typed: SoPackAnalyzeData?): String {
        val typedBuyer = typed?.meta?.primaryBuyerName?.trim().orEmpty()
        // A buyer name from the typed meta takes precedence over scanning the raw payload.
        if (typedBuyer.isNotEmpty()) return typedBuyer
        return soPackBuyerLabel(payload)
    }

    fun soPackCategoryHintFromAnalyze(typed: SoPackAnalyzeData?): String? {
        if (typed == null) return null
        return resolveSoPackCategoryHint(
            typed.lineDetail,
            typed.consolidated,
            typed.soSummary,
            typed.meta?.dominantCategory,
        )
    }

    /**
     * Label built from the distinct buyer names in the pack; with no buyers it falls back to the
     * source file name without its extension and "_N_PDFs" suffix, or "SO_Pack".
     */
    fun soPackBuyerLabel(payload: JsonObject): String {
        // Insertion order is kept and duplicates dropped, so so_summary buyers come first and the
        // first one leads the label.
        val buyers = LinkedHashSet<String>()
        fun collect(arrName: String) {
            val arr = payload.getAsJsonArray(arrName) ?: return
            for (el in arr) {
                if (!el.isJsonObject) continue
                val name = el.asJsonObject.get("buyer_name")?.asString?.trim().orEmpty()
                if (name.isNotEmpty()) buyers.add(name)
            }
        }
        collect("so_summary")
        collect("consolidated")
        return when {
            buyers.size == 1 -> buyers.first()
            buyers.size in 2..3 -> buyers.joinToString("_")
            // Five distinct buyers give "First_and_4_more".
            buyers.size > 3 -> "${buyers.first()}_and_${buyers.size - 1}_more"
            else -> {
                val src = payload.getAsJsonObject("meta")?.get("source_filename")?.asString.orEmpty()
                // "North_3_PDFs.zip" becomes "North".
                src.replace(Regex("\\.(zip|rar|pdf)$", RegexOption.IGNORE_CASE), "")
                    .replace(Regex("_\\d+_PDFs$", RegexOption.IGNORE_CASE), "")
                    .trim()
                    .ifBlank { "SO_Pack" }
            }
        }
    }

    fun softKey(s: String?): String {
        // Lowercases and collapses each run of non-alphanumerics to one space, e.g. "M/s.
        // ABC-Traders " becomes "m s abc traders".
        val t = (s ?: "").lowercase(Locale.ROOT).replace(Regex("[^a-z0-9]+"), " ").trim()
        return t.replace(Regex("\\s+"), " ")
    }

    fun scoreFoForBuyer(
        order: FilledOrderSummary,
        buyerLabel: String,
        soCategoryHint: String? = null,
        soStreamHint: String? = null,
        soSourceFilename: String? = null,
    ): Double {
        // Every zero return below rules the order out entirely. A nonzero score is at least 0.35,
        // and up to 1.35 with the category bonus.
        val b = softKey(buyerLabel)
        if (b.isEmpty()) return 0.0
        if (foAlreadyMatchedZip(order, soSourceFilename)) return 0.0
        val streamHint = soStreamHint?.lowercase(Locale.ROOT)
        if (streamHint != null && !streamHint.equals("mixed", ignoreCase = true)) {
            // An order with no stream counts as "regular". A "mixed" hint skips this filter.
            val foStream = order.orderStream?.lowercase(Locale.ROOT).takeUnless { it.isNullOrBlank() } ?: "regular"
            if (foStream != streamHint) return 0.0
        }
        if (soCategoryHint != null && !order.category.isNullOrBlank()) {
            val foCat = orderDeskCategoryOnly(order.category)
            val soCat = orderDeskCategoryOnly(soCategoryHint)
            // "—" means the category is unknown, so an order is rejected only when both categories
            // are known and differ.
            if (foCat != "—" && soCat != "—" && !foCat.equals(soCat, ignoreCase = true)) return 0.0
        }

        val candidates = listOf(
            order.distributorNameRaw,
            order.distributorName,
            order.firmName,
            order.firmNickName,
        )
        var best = 0.0
        for (raw in candidates) {
            val c = softKey(raw)
            if (c.isEmpty()) continue
            // Containment either way scores 0.95. Token overlap is divided by the larger token
            // set, so "acme traders" against "acme steel traders" gives 2/3 ≈ 0.67.
            if (c.contains(b) || b.contains(c)) best = maxOf(best, 0.95)
            val ca = c.split(" ").filter { it.isNotEmpty() }.toSet()
            val cb = b.split(" ").filter { it.isNotEmpty() }.toSet()
            if (ca.isNotEmpty() && cb.isNotEmpty()) {
                val inter = ca.count { it in cb }.toDouble()
                val ratio = inter / maxOf(ca.size, cb.size).toDouble()
                best = maxOf(best, ratio)
            }
        }
        if (best < 0.35) return 0.0

        if (soCategoryHint != null && !order.category.isNullOrBlank()) {
            val foCat = orderDeskCategoryOnly(order.category)
            val soCat = orderDeskCategoryOnly(soCategoryHint)
            // The category bonus applies only after the name threshold passes, so it never rescues
            // a weak name match. It does lift a 0.35–0.45 name score past the 0.45 cutoff used
            // when suggesting.
            if (foCat.equals(soCat, ignoreCase = true)) best += 0.35
        }
        return best
    }

    fun suggestFilledOrderForBuyer(
        orders: List<FilledOrderSummary>,
        buyerLabel: String,
        soCategoryHint: String? = null,
        soStreamHint: String? = null,
        soSourceFilename: String? = null,
    ): FilledOrderSummary? {
        if (orders.isEmpty()) return null
        val scored = orders
            .map { o -> o to scoreFoForBuyer(o, buyerLabel, soCategoryHint, soStreamHint, soSourceFilename) }
            .sortedByDescending { it.second }
        val top = scored.firstOrNull() ?: return null
        if (top.second < 0.45) return null
        return top.first
    }

    fun clearSoPackState() {
        _soPackAnalyze.value = null
        _soPackError.value = null
        _isSoPackUploading.value = false
        _soPackFoPickPrompt.value = null
        _soDirectAmPrompt.value = null
        // The raw payload and the pending match id are plain fields, not flows, so they must be
        // reset here as well.
        soPackRawPayload = null
        _soReplaceConfirmPrompt.value = null
        _soSplitOrAdditionalPrompt.value = null
        soPackPendingMatchFoId = null
    }

}
