package com.talterel.nexora20.ui.hop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/* Navigation requests for opening the record a work item refers to. */
object HopWorkNav {
    val openApproval = mutableStateOf<Long?>(null)
    val focusRule = mutableStateOf<String?>(null)

    /* page key → record id */
    val openRecord = mutableStateOf<Pair<String, Long>?>(null)

    /* subject type → page key */
    private val PAGE = mapOf(
        "deal" to "enquiries", "enquiry" to "enquiries",
        "receipt" to "receipts", "sample" to "samples",
        "movement" to "movements", "demand" to "demands",
        "ticket" to "service_tickets", "occasion" to "occasions",
        "handover" to "handovers", "order" to "orders",
        "supplier_bill" to "supplier_bills"
    )

    /**
     * Must accept exactly the types open handles, since any other type makes open do nothing.
     */
    fun canOpen(type: String): Boolean =
        type in setOf("approval", "txn", "task") || type in PAGE

    fun open(type: String, id: Long) {
        // A "task" ignores the id and only switches to the work list.
        when (type) {
            "txn" -> HopMode.openDoc.value = id
            "task" -> HopMode.navigate.value = "my_work"
            "approval" -> { openApproval.value = id; HopMode.navigate.value = "approvals" }
            else -> PAGE[type]?.let { page ->
                openRecord.value = page to id
                // The route is the page key prefixed with "of_", so "receipt" navigates to
                // "of_receipts".
                HopMode.navigate.value = "of_$page"
            }
        }
    }
}
