package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName
import com.talterel.nexora20.ui.screens.canonicalSeason
import java.util.Locale
import kotlin.math.abs

/** Article master record with per-season pricing and display helpers. */
data class ArticleMaster(
    val id: Long?,
    val category: String?,
    @SerializedName("product_type") val productType: String?,
    val brand: String?,
    val size: String?,
    val mrp: Double?,
    val ptr: Double?,
    @SerializedName("ex_mill_price") val exMillPrice: Double?,
    @SerializedName("bale_pack_size") val balePackSize: String?,
    @SerializedName("season_tag") val seasonTag: String?,
    @SerializedName("item_key") val itemKey: String?,
    @SerializedName("is_active") val isActive: Boolean? = true,
    @SerializedName("has_price_history") val hasPriceHistory: Boolean? = false,
    @SerializedName("extra_attributes") val extraAttributes: Map<String, Any>? = null,
    @SerializedName("source_filename") val sourceFilename: String? = null,
    @SerializedName("updated_at") val updatedAt: String? = null,
    /** Per-season price snapshots, oldest → newest. */
    @SerializedName("season_prices") val seasonPrices: List<ArticleSeasonPrice>? = null,
) {
    /** Master re-priced to one season: picks that season's price snapshot when present,
     *  else returns this master unchanged. */
    fun atSeason(season: String?): ArticleMaster {
        // An unrecognised or null season leaves the master unchanged. Snapshots are matched on
        // season, falling back to seasonTag when season is null.
        val want = canonicalSeason(season) ?: return this
        val match = seasonPrices.orEmpty()
            .firstOrNull { canonicalSeason(it.season ?: it.seasonTag) == want }
            ?: return this
        // All four fields come from the snapshot, so a null price in the snapshot replaces the
        // master's price with null.
        return copy(
            mrp = match.mrp,
            ptr = match.ptr,
            exMillPrice = match.exMillPrice,
            seasonTag = match.seasonTag,
        )
    }

    /**
     * Whether this item carries a price snapshot for [season]. Items with no season snapshots
     * at all, or an unrecognised season, count as priced.
     */
    fun hasPriceFor(season: String?): Boolean {
        val want = canonicalSeason(season) ?: return true
        val prices = seasonPrices.orEmpty()
        if (prices.isEmpty()) return true
        return prices.any { canonicalSeason(it.season ?: it.seasonTag) == want }
    }

    /** The season price snapshot immediately before [season]'s snapshot (or before the latest one
     *  when [season] is not recognised). Returns null when there's no earlier season on record. */
    fun previousSeasonPrice(season: String?): ArticleSeasonPrice? {
        val prices = seasonPrices.orEmpty()
        if (prices.size < 2) return null
        val want = canonicalSeason(season)
        val currentIdx = if (want != null) {
            // Relies on seasonPrices being oldest to newest. An unmatched season gives -1, and
            // index 0 has no predecessor; both end as null below.
            prices.indexOfFirst { canonicalSeason(it.season ?: it.seasonTag) == want }
        } else prices.lastIndex
        return if (currentIdx > 0) prices[currentIdx - 1] else null
    }


    fun displayTitle(): String =
        listOfNotNull(brand, size).filter { it.isNotBlank() }.joinToString(" · ").ifBlank { itemKey ?: "Article #${id ?: ""}" }

    /**
     * Physical size shown under the title (e.g. Face Towel `30x30`). Taken from the first matching
     * extra_attributes key; otherwise, for bath / towel items, known display labels in [size] are
     * mapped to their physical size.
     */
    fun physicalSizeLabel(): String? {
        val fromExtras = extraString(
            "BS Size",
            "Size",
            "Bedset Size (Cms)",
            "Bedset Size",
            "Pillow Size",
        )
        if (!fromExtras.isNullOrBlank()) return fromExtras
        // Uppercasing with Locale.US keeps the map lookup independent of the device locale.
        val raw = size?.trim()?.uppercase(Locale.US).orEmpty()
        if (raw.isEmpty()) return null
        if (category.equals("Bath", ignoreCase = true) ||
            productType?.contains("towel", ignoreCase = true) == true ||
            productType?.contains("bath", ignoreCase = true) == true
        ) {
            return TOWEL_DISPLAY_TO_PHYSICAL[raw]
        }
        return null
    }

    /** Card subtitle: category · type · generic size, plus physical dimensions when known (e.g. Bath · Bath Towel · 75x150). */
    fun listCardSubtitle(): String {
        val physical = physicalSizeLabel()
        val parts = buildList {
            category?.trim()?.takeIf { it.isNotEmpty() }?.let { add(it) }
            productType?.trim()?.takeIf { it.isNotEmpty() }?.let { add(it) }
            this@ArticleMaster.size?.trim()?.takeIf { it.isNotEmpty() }?.let { add(it) }
            if (!physical.isNullOrBlank() &&
                none { p -> p.equals(physical, ignoreCase = true) || p.contains(physical, ignoreCase = true) }
            ) {
                add(physical)
            }
        }
        return parts.joinToString(" · ")
    }

    /** Retailer Margin % from extra_attributes. */
    fun retailerMarginLabel(): String? {
        val raw = extraString("Retailer Margin", "Retailer MD", "Retail Mark Down", "Retailer Markdown")
            ?: return null
        return normalizePercentLabel(raw)
    }

    /** Proposed customer discount % from extra_attributes. */
    fun proposedCustomerDiscountLabel(): String? {
        val raw = extraString(
            "Proposed Customer Discount",
            "Perceived",
            "Proposed Cust. Discount",
            "Proposed Cust Discount",
            "Perceived Margin",
        ) ?: return null
        return normalizePercentLabel(raw)
    }

    /** Values within ±1 are treated as fractions and scaled to percent. */
    private fun normalizePercentLabel(raw: String): String {
        if (raw.contains("%")) return raw
        // Commas are stripped as thousands separators, so "1,250" becomes "1250%". Text that isn't
        // numeric is returned as given.
        val n = raw.replace(",", "").toDoubleOrNull() ?: return raw
        // Values within ±1 are read as fractions: "0.25" becomes "25%" and "1" becomes "100%",
        // while "35" stays "35%".
        val pct = if (abs(n) <= 1.0) n * 100.0 else n
        // The tolerance absorbs floating-point error, so 0.07 × 100 = 7.000000000000001 prints as
        // "7%". Values that are not whole keep one decimal, e.g. "12.5%".
        val body = if (abs(pct - Math.round(pct)) < 1e-9) {
            Math.round(pct).toString()
        } else {
            String.format("%.1f", pct)
        }
        return "$body%"
    }

    fun extraString(vararg aliases: String): String? {
        val map = extraAttributes ?: return null
        for (key in aliases) {
            // Keys match case-insensitively, and the first entry wins when keys differ only by
            // case.
            val entry = map.entries.firstOrNull { it.key.equals(key, ignoreCase = true) }
            val s = entry?.value?.toString()?.trim()
            // A blank value or the literal text "null" counts as missing, and the next alias is
            // tried. Alias order sets priority.
            if (!s.isNullOrEmpty() && !s.equals("null", ignoreCase = true)) return s
        }
        return null
    }

    companion object {
        private val TOWEL_DISPLAY_TO_PHYSICAL: Map<String, String> = mapOf(
            "HAND TOWEL" to "40x60",
            "HAND TOWEL SET OF 2" to "40x60(2pc)",
            "FACE TOWEL" to "30x30",
            "FACE TOWEL SET OF 3" to "30x30(3pc)",
            "LADIES TOWEL" to "60x120",
            "BATH TOWEL" to "75x150",
            "BATH MAT" to "50x70",
            "POOL TOWEL" to "90x180",
            "TOWEL SET" to "R4",
            "GYM TOWEL" to "50x100",
            "91X100" to "91x100",
            "LARGE" to "L",
            "EXTRA LARGE" to "XL",
            "DOUBLE EXTRA LARGE" to "XXL",
        )
    }
}
