package com.talterel.nexora20.data.api

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import java.util.Locale

/**
 * The company's brand name and company name, kept in shared preferences.
 */
object CompanyBrand {

    private const val PREFS = "nexora_company_brand"

    /** Brand name. */
    val name: MutableState<String> = mutableStateOf("")

    /** The company's own name. */
    val company: MutableState<String> = mutableStateOf("")

    fun load(ctx: Context) {
        val sp = ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A stored null reads as an empty name.
        name.value = sp.getString("brand", "") ?: ""
        company.value = sp.getString("company", "") ?: ""
    }

    /** Keeps both names in memory and in preferences. */
    fun save(ctx: Context, brand: String, companyName: String) {
        name.value = brand
        company.value = companyName
        // Memory updates first so the UI sees the names at once; apply writes the file in the
        // background.
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("brand", brand)
            .putString("company", companyName)
            .apply()
    }

    /** The brand name, or the default brand while none is set. */
    fun label(): String = name.value.ifBlank { "Northwind Textiles" }

    /** True when [raw] names our own brand. */
    fun isOwn(raw: String): Boolean {
        // Locale.US keeps lowercasing the same on every device locale.
        val s = raw.trim().lowercase(Locale.US)
        // Blank input never counts as our brand.
        if (s.isBlank()) return false
        val own = label().trim().lowercase(Locale.US)
        if (s == own) return true
        // Loose match for "Northwind Textiles" vs "Northwind Textiles Co" vs "NT".
        return own.contains("northwind") && (s.contains("northwind") || s == "nt")
    }
}
