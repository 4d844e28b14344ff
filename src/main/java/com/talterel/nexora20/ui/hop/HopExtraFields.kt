package com.talterel.nexora20.ui.hop

import com.talterel.nexora20.util.HopSettingsSync

/** Owner-added fields. Names, switches and document filters are read from HopSettingsSync. */
object HopExtraFields {
    /** A filled extra field. [name] is the display LABEL; [slot] is the wire key slot ("txn1"). */
    data class Field(val slot: String, val name: String, val kind: String)

    /**
     * Presets for the docs setting; "everything" adds 2, 28 and 16 to the sale set.
     */
    private val docSets = mapOf(
        "sale_all" to setOf(1, 27, 65, 30, 83, 21),
        "everything" to setOf(1, 27, 65, 30, 83, 21, 2, 28, 16)
    )

    /** The docs setting is a preset name or a comma-separated list of txn types. */
    private fun shownOn(slot: String, txnType: Int): Boolean {
        val v = HopSettingsSync.text("xf_${slot}_docs", "sale_all")
        /**
         * A preset name wins. Otherwise non-numbers are skipped, so "1, 27,x" gives {1, 27}, and a
         * list with no numbers hides the field everywhere.
         */
        val set = docSets[v] ?: v.split(",").mapNotNull { it.trim().toIntOrNull() }.toSet()
        return txnType in set
    }

    /** Bill-screen doc extras, filtered to the legacy txn type being drafted. */
    fun bill(txnType: Int): List<Field> = listOf("txn1" to "text", "txn2" to "text", "txn3" to "text", "date" to "date")
        .mapNotNull { (slot, kind) ->
            val lbl = HopSettingsSync.text("xf_${slot}_name", "").trim()
            // The switch, a non-blank label and a matching txn type are all required.
            if (HopSettingsSync.onStrict("xf_${slot}_on") && lbl.isNotEmpty() && shownOn(slot, txnType))
                Field(slot, lbl, kind) else null
        }

    /** Add-Item extras: the six custom fields map to the keys c1..c6. */
    fun item(): List<Field> = (1..6).mapNotNull { n ->
        val lbl = HopSettingsSync.text("icf${n}_name", "").trim()
        // Item extras have no document filter.
        if (HopSettingsSync.onStrict("icf${n}_on") && lbl.isNotEmpty())
            Field("c$n", lbl, "text") else null
    }
}
