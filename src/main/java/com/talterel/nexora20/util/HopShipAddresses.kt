package com.talterel.nexora20.util

import com.google.gson.JsonParser
import com.talterel.nexora20.data.model.Customer

/**
 * All of a customer's distinct (ignoring case) ship-to addresses — base first,
 * then saved ones — as plain strings.
 */
object HopShipAddresses {
    fun of(p: Customer?): List<String> {
        val out = mutableListOf<String>()
        fun add(s: String?) {
            val t = s?.trim().orEmpty()
            // The first spelling seen is kept; later case-only variants are dropped.
            if (t.isNotEmpty() && out.none { it.equals(t, ignoreCase = true) }) out.add(t)
        }
        add(p?.shippingAddress)
        // Malformed JSON, or an entry that asString cannot read, stops parsing; addresses added
        // before that are kept.
        runCatching {
            JsonParser.parseString(p?.shippingAddresses ?: "[]").asJsonArray
                .forEach { if (!it.isJsonNull) add(it.asString) }
        }
        return out
    }
}
