package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName
import java.text.NumberFormat
import java.util.Locale

data class MailSyncPendingItem(
    val id: Long,
    @SerializedName("message_id")
    val messageId: String? = null,
    val kind: String? = null,
    val filename: String? = null,
    @SerializedName("doc_no")
    val docNo: String? = null,
    @SerializedName("party_name")
    val partyName: String? = null,
    val reason: String? = null,
    val preview: MailSyncPendingPreview? = null,
    val status: String? = null,
    @SerializedName("created_at")
    val createdAt: String? = null
) {
    /** "Invoice <no> · SO <no>" — never the generic "ci.pdf" file name. */
    fun displayTitle(): String {
        val inv = preview?.invoiceNo?.trim().takeIf { !it.isNullOrEmpty() }
        // docNo is used as the SO number only when it differs from the invoice number, so the same
        // number never appears twice in one title.
        val so = preview?.orderRefNo?.trim().takeIf { !it.isNullOrEmpty() }
            ?: docNo?.trim().takeIf { !it.isNullOrEmpty() && it != inv }
        // "ci.pdf" is skipped in any letter case and falls through to "Commercial Invoice".
        val file = filename?.trim().takeIf {
            !it.isNullOrEmpty() && !it.equals("ci.pdf", ignoreCase = true)
        }
        return when {
            inv != null && so != null -> "Invoice $inv · SO $so"
            inv != null -> "Invoice $inv"
            so != null -> "SO $so"
            file != null -> file
            else -> "Commercial Invoice"
        }
    }

    /** Party name only — never an amount. */
    fun displayPartyLabel(): String? {
        // The preview buyer name wins over partyName, but each is used only if
        // mailSyncLooksLikePartyName accepts it.
        return preview?.buyerName?.trim()?.takeIf { mailSyncLooksLikePartyName(it) }
            ?: partyName?.trim()?.takeIf { mailSyncLooksLikePartyName(it) }
    }

    fun displayAmountLabel(): String? {
        val amt = preview?.extractedAmount ?: return null
        // Zero or negative amounts give no label.
        if (amt <= 0) return null
        // toLong drops the fraction first: 1250.9 shows as "₹1,250".
        return "₹" + NumberFormat.getIntegerInstance(Locale("en", "IN")).format(amt.toLong())
    }
}
