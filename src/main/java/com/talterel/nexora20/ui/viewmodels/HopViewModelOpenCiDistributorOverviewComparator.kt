package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.OrderLifecycleDetail

// Newest first: commercial invoice date, falling back to creation date when blank.
internal object openCiDistributorOverviewComparator : Comparator<OrderLifecycleDetail> {
    override fun compare(
        a: OrderLifecycleDetail,
        b: OrderLifecycleDetail,
    ): Int {
        val bd = b.commercialInvoiceDate.orEmpty()
            .ifBlank { b.createdAt.orEmpty() }
        val ad = a.commercialInvoiceDate.orEmpty()
            .ifBlank { a.createdAt.orEmpty() }
        // b comes first, so the order is descending. Values compare as text, so rows with neither
        // date compare as empty and sort last.
        return compareValues(bd, ad)
    }
}
