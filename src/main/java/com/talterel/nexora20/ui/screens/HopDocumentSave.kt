package com.talterel.nexora20.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.google.gson.JsonObject
import com.talterel.nexora20.data.model.Customer
import com.talterel.nexora20.data.model.HopBillCharge
import com.talterel.nexora20.data.model.HopBillSalesperson
import com.talterel.nexora20.data.model.HopCreateDocumentRequest
import com.talterel.nexora20.data.model.HopDocLineDraft
import com.talterel.nexora20.data.model.HopLedgerKind
import com.talterel.nexora20.data.model.HopOpenBill
import com.talterel.nexora20.ui.hop.HopOffline
import com.talterel.nexora20.ui.viewmodels.AuthViewModel
import androidx.compose.foundation.ScrollState
import com.google.gson.Gson
import com.talterel.nexora20.NexoraAppGraph
import com.talterel.nexora20.ui.hop.HopConfirmNeeded
import com.talterel.nexora20.ui.hop.hopPostJson
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Builds the document request from the form state of [HopDocumentCreateScreen] and saves it. */
internal suspend fun hopDocumentSave(
    isExpense: Boolean,
    cust: Customer?,
    ownKind: String,
    isPayment: Boolean,
    payAmt: Double?,
    txnType: Int,
    isEdit: Boolean,
    kind: HopLedgerKind,
    parsedShipping: Double,
    shippingGstPct: Double,
    discBeforeTax: Boolean,
    parsedRoundOff: Double,
    showMoneyNow: Boolean,
    drafts: List<HopDocLineDraft>,
    convertFromIds: List<Long>?,
    bizUi: Boolean,
    linkPick: SnapshotStateMap<Long, String>,
    offCtx: Context,
    viewModel: AuthViewModel,
    editPartyTxnId: Long?,
    onDismiss: () -> Unit,
    discountPct: MutableState<String>,
    discountAmount: MutableState<String>,
    receivedNow: MutableState<String>,
    payDiscount: MutableState<String>,
    openBills: MutableState<List<HopOpenBill>>,
    allocAmounts: MutableState<Map<Long, String>>,
    cashMode: MutableState<Boolean>,
    termsTouched: MutableState<Boolean>,
    termsDays: MutableState<Int?>,
    txnDate: MutableState<String>,
    txnNumber: MutableState<String>,
    notes: MutableState<String>,
    docTerms: MutableState<String>,
    deliveryTerms: MutableState<String>,
    paymentMode: MutableState<String>,
    paymentAccountId: MutableState<Long?>,
    expenseCatId: MutableState<Long?>,
    linkedFromTxnId: MutableState<Long?>,
    placeOfSupply: MutableState<String>,
    reverseCharge: MutableState<Boolean>,
    charges: MutableState<List<ChargeFormRow>>,
    gstOff: Boolean,
    salespeople: MutableState<List<SalespersonRow>>,
    billToName: MutableState<String>,
    extraVals: MutableState<Map<String, String>>,
    poNumber: MutableState<String>,
    poDate: MutableState<String>,
    shipTo: MutableState<String>,
    txnTime: MutableState<String>,
    ewayNo: MutableState<String>,
    vehicleNo: MutableState<String>,
    transporter: MutableState<String>,
    partyBillNo: MutableState<String>,
    partyBillDate: MutableState<String>,
    refTxnId: MutableState<Long?>,
    paymentRef: MutableState<String>,
    tcsPct: MutableState<String>,
    tdsPct: MutableState<String>,
    loyaltyInfo: MutableState<JsonObject?>,
    redeemPoints: MutableState<String>,
    godownId: MutableState<Long?>,
    currencyCode: MutableState<String>,
    fxRate: MutableState<String>,
    lastSaveReq: MutableState<HopCreateDocumentRequest?>,
    pendingWarnings: MutableState<List<String>>,
    pendingSaveReq: MutableState<HopCreateDocumentRequest?>,
    saving: MutableState<Boolean>,
    clientRef: String,
    selectedCustomer: MutableState<Customer?>,
    txnNumberManual: MutableState<Boolean>,
    queuedOffline: MutableState<Boolean>,
    onSavedNew: (Long) -> Unit,
    onSaved: ((Long) -> Unit)?,
    saveNew: MutableState<Boolean>,
    error: MutableState<String>,
) {
    // Every exit, including the early return on warnings and any thrown exception, passes through
    // the finally below, so saving is always cleared.
    try {
        // Blank or unparseable discounts count as 0.
        val discPctVal = discountPct.value.toDoubleOrNull() ?: 0.0
        val discAmtVal = discountAmount.value.toDoubleOrNull() ?: 0.0
        // Blank, unparseable, zero and negative entries all become null, so money-now fields below
        // apply only to a positive amount.
        val receivedVal = receivedNow.value.toDoubleOrNull()
            ?.takeIf { it > 0 }
        // "expense" for a party-less expense, else the party's own kind
        // when it is a vendor or customer, else this screen's kind.
        val partyType = when {
            // A party-less expense is "expense". A party whose kind is neither vendor nor customer
            // falls back to ownKind.
            isExpense && cust?.id == null -> "expense"
            else -> cust?.partyKind
                ?.takeIf { it == "vendor" || it == "customer" } ?: ownKind
        }
        // Payment allocations over the open bills: each bill gets its
        // typed amount, or, when every box is blank, fills in order from
        // what is still due. The amount to spread is the payment plus
        // the settlement discount.
        val allocations: List<com.talterel.nexora20.data.model.HopPaymentAllocation>? =
            if (!isPayment) null else {
                // The amount to spread is the payment plus a positive settlement discount, e.g.
                // 1000 paid with 50 discount spreads 1050.
                val settle = (payAmt ?: 0.0) +
                    (payDiscount.value.toDoubleOrNull()?.takeIf { it > 0 } ?: 0.0)
                var left = settle
                val out = mutableListOf<
                    com.talterel.nexora20.data.model.HopPaymentAllocation>()
                // Bills are filled in the order of openBills, so that order decides which bills
                // get paid first.
                for (b in openBills.value) {
                    // Bills without an id are skipped and get no allocation.
                    val id = b.billId() ?: continue
                    val typed = allocAmounts.value[id]?.toDoubleOrNull()
                    // A bill with no due amount counts as 0 due, so it takes nothing from the
                    // blank-box fill and caps any typed amount at 0.
                    val due = b.due ?: 0.0
                    // With 1050 to spread over blank bills due 600 and 800, the first gets 600 and
                    // the second 450. A typed 700 on a bill due 600 is cut to 600.
                    val amt = when {
                        // A typed amount is capped at what is due and
                        // what is still left.
                        typed != null && typed > 0.0 ->
                            typed.coerceAtMost(due.coerceAtMost(left))
                        // A negative typed amount allocates nothing.
                        typed != null && typed != 0.0 -> 0.0
                        // Blank boxes fill from what is due only when
                        // no other bill has a typed amount.
                        allocAmounts.value.values.any { it.isNotBlank() } -> 0.0
                        else -> due.coerceAtMost(left)
                    }
                    // Amounts under one hundredth are dropped, so leftovers from floating-point
                    // subtraction do not become allocations.
                    if (amt > 0.009) {
                        out.add(com.talterel.nexora20.data.model
                            .HopPaymentAllocation(id, amt))
                        left -= amt
                    }
                    // Once nothing is left, later bills get no entry at all.
                    if (left <= 0.009) break
                }
                // A payment can still send an empty list when nothing was allocated; other
                // documents send null.
                out
            }
        // Due date from the document date plus the terms days, on credit
        // documents of type 1 or 2.
        val termsDate: String? =
            if (txnType in listOf(1, 2) && !cashMode.value &&
                (termsTouched.value || !isEdit)) {
                // A blank terms value or an unparseable date gives no due date. Only the first ten
                // characters are parsed, so a value with a time part still works. Terms of 30 add
                // 30 days.
                termsDays.value?.let { runCatching {
                    java.time.LocalDate.parse(txnDate.value.take(10))
                        .plusDays(it.toLong()).toString() }.getOrNull() }
            } else null
        val req = HopCreateDocumentRequest(
            txnType = txnType,
            // A new cash sale without a party.
            cashSale = if (txnType == 1 && cashMode.value && !isEdit &&
                cust?.id == null) true else null,
            partyType = partyType,
            // The party goes to the customer or vendor slot by its type,
            // and always to the party id.
            customerId = if (partyType == "customer") cust?.id else null,
            vendorId = if (partyType == "vendor") cust?.id else null,
            partyId = cust?.id,
            txnDate = txnDate.value,
            txnNumber = txnNumber.value.trim().ifBlank { null },
            txnLabel = kind.title.removeSuffix("s"),
            notes = notes.value.trim().ifBlank { null },
            docTerms = docTerms.value.trim().ifBlank { null },
            deliveryTerms = deliveryTerms.value.trim().ifBlank { null },
            // Shipping only on documents that are neither payments nor expenses.
            shippingAmount = if (isPayment || isExpense) 0.0 else parsedShipping,
            // GST on shipping, only when there is a shipping charge.
            shippingTaxPct = if (isPayment || isExpense || parsedShipping <= 0.009) 0.0
                else shippingGstPct,
            // Payments carry no discount.
            discountAmount = if (isPayment) 0.0 else discAmtVal,
            discountPct = if (discAmtVal > 0.0 || isPayment) 0.0 else discPctVal,
            discountBeforeTax = if (isPayment) null else discBeforeTax,
            roundOff = if (isPayment) 0.0 else parsedRoundOff,
            // Amount received now, only when that block is shown.
            receivedAmount = if (showMoneyNow) receivedVal else null,
            // Payment mode for money received now, or for payments and expenses.
            paymentMode = when {
                // The first matching branch wins; both give the same mode.
                showMoneyNow && receivedVal != null -> paymentMode.value
                isPayment || isExpense -> paymentMode.value
                else -> null
            },
            // A cheque carries no payment account.
            paymentAccountId = when {
                // This check comes first so a cheque drops the account even when money is received
                // now or on payments and expenses.
                paymentMode.value == "cheque" -> null
                showMoneyNow && receivedVal != null -> paymentAccountId.value
                isPayment || isExpense -> paymentAccountId.value
                else -> null
            },
            paymentRef = if (paymentMode.value != "cash")
                paymentRef.value.trim().ifBlank { null } else null,
            amount = if (isPayment || (isExpense && drafts.isEmpty()))
                payAmt else null,
            expenseCategoryId = if (isExpense) expenseCatId.value else null,
            linkedFromTxnId = linkedFromTxnId.value,
            // Source documents, when a new document converts two or more.
            linkedFromTxnIds = convertFromIds
                ?.takeIf { it.size >= 2 && !isEdit },
            dueDate = termsDate,
            // Payment allocations over the open bills.
            allocations = allocations,
            // GST place of supply and reverse charge.
            placeOfSupply = if (txnType in listOf(1, 2, 16, 21))
                placeOfSupply.value else null,
            reverseCharge = if (txnType == 2)
                reverseCharge.value else null,
            // Extra charges with a name and a positive amount.
            charges = if (isPayment || isExpense) null else
                charges.value.mapNotNull { r ->
                    val a = r.amount.toDoubleOrNull() ?: 0.0
                    // Rows with a blank name, or a zero, negative or unparseable amount, are left
                    // out.
                    if (r.name.isNotBlank() && a > 0)
                        HopBillCharge(r.name.trim(), a,
                            gstOf(gstOff, r.gstPct))
                    else null
                },
            // Salespeople on type 1 documents, when the bill setting is on.
            salespeople = if (txnType == 1 &&
                com.talterel.nexora20.util.HopSettingsSync.onStrict(
                    "bill_salespeople_on"))
                salespeople.value.filter { it.name.isNotBlank() }.map {
                    // An unparseable percentage is sent as 0 and a blank kind as null.
                    HopBillSalesperson(it.name.trim(),
                        it.pct.toDoubleOrNull() ?: 0.0,
                        it.kind.ifBlank { null })
                } else null,
            billToName = if (txnType == 1 && bizUi)
                billToName.value.trim() else null,
            extraFields = run {
                // Blank values are dropped. The map is still sent, even empty, when this type
                // defines extra fields, and is null when bizUi is off.
                val f = extraVals.value.filterValues { it.isNotBlank() }
                if (bizUi && (com.talterel.nexora20.ui.hop
                        .HopExtraFields.bill(txnType).isNotEmpty()
                        || f.isNotEmpty())) f else null
            },
            // PO number and date.
            poNumber = if (txnType in listOf(1, 65, 30, 83))
                poNumber.value.trim() else null,
            poDate = if (txnType in listOf(1, 65, 30, 83))
                poDate.value.trim() else null,
            // Full doc time; defaults to now for a fresh bill.
            txnTime = txnTime.value.trim()
                .ifEmpty { if (isEdit) "" else
                    java.time.LocalTime.now().withSecond(0).withNano(0)
                        .toString().take(5) },
            shipToAddress = if (txnType in listOf(1, 27, 65, 30, 83))
                shipTo.value.trim().ifBlank { null } else null,
            // E-way and transport details.
            ewayBillNo = if (txnType in listOf(1, 30, 2))
                ewayNo.value.trim() else null,
            vehicleNo = if (txnType in listOf(1, 30, 2))
                vehicleNo.value.trim() else null,
            transporterName = if (txnType in listOf(1, 30, 2))
                transporter.value.trim() else null,
            // Party bill number and date; type 2 takes the document date.
            partyBillNo = if (txnType == 2)
                partyBillNo.value.trim() else
                if (txnType == 16) partyBillNo.value.trim() else null,
            partyBillDate = if (txnType == 2) txnDate.value.take(10)
                else if (txnType == 16) partyBillDate.value.trim()
                else null,
            refTxnId = if (txnType == 21 || txnType == 16)
                refTxnId.value else null,
            // Godown, 0 when none is picked.
            godownId = if (txnType in listOf(1, 2, 16, 21))
                godownId.value ?: 0L else null,
            // TCS and TDS percentages.
            tcsPct = if (txnType == 1 || txnType == 2)
                tcsPct.value.toDoubleOrNull() ?: 0.0 else null,
            tdsPct = if (txnType == 1 || txnType == 2)
                tdsPct.value.toDoubleOrNull() ?: 0.0 else null,
            // Loyalty points to redeem, when loyalty is on.
            redeemPoints = if (txnType == 1)
                loyaltyInfo.value?.get("on")?.asBoolean
                    ?.takeIf { it == true }
                    ?.let { redeemPoints.value.toDoubleOrNull() ?: 0.0 }
            else null,
            currencyCode = currencyCode.value.ifBlank { null },
            exchangeRate = if (currencyCode.value.isNotBlank())
                fxRate.value.toDoubleOrNull() else null,
            // Settlement discount on a payment.
            paymentDiscount = if (isPayment)
                payDiscount.value.toDoubleOrNull()
                    ?.takeIf { it > 0 } ?: 0.0 else null,
            // Picked payments to link, on new documents of type 1 or 2.
            linkPayments = run {
                // Only picks with a positive parseable amount become entries, each keyed by
                // payment_txn_id and amount.
                val picks = linkPick.mapNotNull { (id, amt) ->
                    amt.toDoubleOrNull()?.takeIf { it > 0 }?.let {
                        mapOf("payment_txn_id" to id, "amount" to it)
                    }
                }
                // Null when nothing was picked, on types other than 1 and 2, and on edits.
                picks.takeIf { it.isNotEmpty()
                    && (txnType == 1 || txnType == 2) && !isEdit }
            },
            lines = if (isPayment || (isExpense && drafts.isEmpty() && payAmt != null)) null
                else drafts,
        )
        // Entry warnings are checked online, for everything but payments, once: after they are shown the next save goes ahead.
        val warns = if (!isPayment && pendingSaveReq.value == null && HopOffline.isOnline(offCtx))
            // Offline, this check is skipped and the save goes straight ahead. A missing party is
            // sent as 0, and exclude_txn_id is null on a new document.
            viewModel.hopEntryWarningsCheck(mapOf(
                "txn_type" to txnType, "party_type" to partyType,
                "party_id" to (cust?.id ?: 0L),
                "txn_number" to txnNumber.value.trim(),
                "exclude_txn_id" to editPartyTxnId,
                "lines" to drafts.map { d -> mapOf(
                    "item_name" to d.itemName, "rate" to d.rate,
                    "qty" to d.qty, "tax_pct" to d.taxPct,
                    "hsn" to d.hsn) }))
        else emptyList()
        // Remember the last request built.
        lastSaveReq.value = req
        // Any warning stops the save here. The request and the warnings are kept in pendingSaveReq
        // and pendingWarnings, and nothing is sent.
        if (warns.isNotEmpty()) {
            pendingWarnings.value = warns
            pendingSaveReq.value = req
            saving.value = false
            return
        }
        // An edit requires editPartyTxnId. If it is null, the throw is caught below and shown as
        // an error.
        val result = if (isEdit) {
            viewModel.updateHopDocument(
                editPartyTxnId!!,
                req)
        } else {
            // queuedOffline is read after this call to tell a queued save from a failed one.
            createOrQueue(clientRef, kind, offCtx,
                viewModel, selectedCustomer,
                txnType, txnNumberManual,
                txnNumber, queuedOffline, req)
        }
        // A null result leaves id null, which goes to the failure branches below.
        val id = result?.partyTxnId
        // A desk message is shown whenever one comes back, before the outcome is decided.
        result?.desk?.message?.let {
            android.widget.Toast.makeText(offCtx, it,
                android.widget.Toast.LENGTH_LONG).show()
        }
        // A returned id wins over the queued and desk cases.
        if (id != null) {
            afterSave(onSavedNew, isEdit, onSaved, saveNew, id)
        } else if (queuedOffline.value) {
            // Queued for sync; close as a successful save.
            onDismiss()
        } else if (result?.status == "sent_to_desk") {
            // result is non-null here because its status matched.
            android.widget.Toast.makeText(offCtx,
                result.message
                    ?: "Sent to the Payment desk",
                android.widget.Toast.LENGTH_LONG).show()
            onDismiss()
        } else {
            // No id came back, nothing was queued and nothing went to the desk.
            error.value = "Save failed — no document id returned"
        }
    } catch (e: Exception) {
        // An exception without a message still shows a fallback text.
        error.value = e.message ?: "Save failed"
    } finally {
        saving.value = false
    }
}

internal suspend fun saveHopDocument(
    qCtx: Context, vendorSide: Boolean,
    qName: MutableState<String>, qPhone: MutableState<String>, qGstin: MutableState<String>,
    qCity: MutableState<String>, qAddress: MutableState<String>, qState: MutableState<String>,
    qEmail: MutableState<String>, qContact: MutableState<String>, qGstType: MutableState<String>,
    qForce: MutableState<Boolean>, viewModel: AuthViewModel,
    formScroll: ScrollState, keepScroll: CoroutineScope,
    selectedCustomer: MutableState<Customer?>, quickAddOpen: MutableState<Boolean>,
    qErr: MutableState<String?>, qBusy: MutableState<Boolean>,
) {
    val tk = NexoraAppGraph.tokenManager(qCtx).peekAccessToken().orEmpty()
    // vendorSide picks both the endpoint and which list is refreshed afterwards.
    val path = if (vendorSide) "/api/v1/hop/vendors" else "/api/v1/hop/customers"
    // Optional fields that are blank are left out of the body rather than sent as empty strings.
    val body = JsonObject().apply {
        addProperty("company", qName.value.trim())
        addProperty("mobile", qPhone.value)
        addProperty("from_txn_form", true)
        // Uppercasing with Locale.US keeps GSTIN letters independent of the device locale.
        if (qGstin.value.isNotBlank()) addProperty("gst_no", qGstin.value.trim().uppercase(Locale.US))
        if (qCity.value.isNotBlank()) addProperty("city", qCity.value.trim())
        if (qAddress.value.isNotBlank()) addProperty("address", qAddress.value.trim())
        if (qState.value.isNotBlank()) addProperty("state", qState.value.trim())
        if (qEmail.value.isNotBlank()) addProperty("email", qEmail.value.trim())
        if (qContact.value.isNotBlank()) addProperty("contact_person", qContact.value.trim())
        if (qGstType.value.isNotBlank()) addProperty("gst_type", qGstType.value.trim())
        if (qForce.value) addProperty("force_save", true)
    }
    runCatching { hopPostJson(tk, path, body) }.onSuccess { json ->
        stayPut(formScroll, keepScroll)
        // Vendor and customer responses are both read as Customer and become the selected entry.
        selectedCustomer.value = Gson().fromJson(json, Customer::class.java)
        if (vendorSide) viewModel.fetchHopVendors(false) else viewModel.fetchCustomers(false)
        quickAddOpen.value = false
    }.onFailure { ex ->
        qErr.value = ex.message
        // The server asked for confirmation; the next save sends force_save.
        if (ex is HopConfirmNeeded) qForce.value = true
    }
    // runCatching absorbs any failure from the post, so the busy flag is cleared after both
    // success and failure.
    qBusy.value = false
}

/** GST percent of an extra charge; none while the firm has GST off or the box is blank. */
private fun gstOf(gstOff: Boolean, gstPct: String): Double =
    if (gstOff) 0.0 else gstPct.trim().toDoubleOrNull() ?: 0.0

/**
 * Creates the document online. Offline it is queued for sync instead, numbered from the offline
 * series unless the number was typed by hand, and [queuedOffline] is set; null is returned then.
 */
internal suspend fun createOrQueue(
    clientRef: String,
    kind: HopLedgerKind,
    offCtx: Context,
    viewModel: AuthViewModel,
    selectedCustomer: MutableState<Customer?>,
    txnType: Int,
    txnNumberManual: MutableState<Boolean>,
    txnNumber: MutableState<String>,
    queuedOffline: MutableState<Boolean>,
    req: HopCreateDocumentRequest,
): com.talterel.nexora20.data.model.HopCreateDocumentData? {
    val withRef = req.copy(clientRef = clientRef)
    if (HopOffline.isOnline(offCtx)) return viewModel.createHopDocument(withRef)
    val number = if (txnNumberManual.value) txnNumber.value.trim()
        else com.talterel.nexora20.ui.hop.HopOfflineNumbers.next(offCtx, txnType)
    HopOffline.enqueue(
        offCtx,
        withRef.copy(txnNumber = number.ifBlank { null }),
        "${kind.title.removeSuffix("s")} ${number} · ${selectedCustomer.value?.company ?: "Cash"}",
        mapOf("txn_type" to txnType, "txn_number" to number),
    )
    queuedOffline.value = true
    return null
}

/** After a save: "save & new" on a new document opens a fresh one, otherwise the saved one is reported. */
internal fun afterSave(
    onSavedNew: ((Long) -> Unit)?,
    isEdit: Boolean,
    onSaved: ((Long) -> Unit)?,
    saveNew: MutableState<Boolean>,
    id: Long,
) {
    if (saveNew.value && !isEdit && onSavedNew != null) onSavedNew(id) else onSaved?.invoke(id)
}

/** Keeps the form where it is while the picked party changes under it. */
private fun stayPut(formScroll: ScrollState, keepScroll: CoroutineScope) {
    val y = formScroll.value
    keepScroll.launch { formScroll.scrollTo(y) }
}
