package com.talterel.nexora20.ui.viewmodels

import android.util.Log
import com.google.gson.JsonObject
import com.talterel.nexora20.data.model.DistributorParty
import com.talterel.nexora20.data.model.ExecutiveVisit
import com.talterel.nexora20.data.model.ExecutiveVisitRequest
import com.talterel.nexora20.data.model.Party360Data
import com.talterel.nexora20.data.model.Party360FilledOrder
import com.talterel.nexora20.data.model.Party360Outstanding
import com.talterel.nexora20.data.model.Party360Tracking
import com.talterel.nexora20.ui.viewmodels.core.NexoraViewModelDeps
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class BdOperationsViewModel(
    internal val deps: NexoraViewModelDeps
) {

    private val _isVisitLogging = MutableStateFlow(false)

    // Builds party-360 data from the locally cached party master, with empty history lists.
    fun DistributorParty.toOfflineParty360(partyType: String): Party360Data {
        val data = JsonObject().apply {
            putLong("id", id)
            putString("name", name)
            // The fallback applies only when firmName is null. A blank firmName is dropped by
            // putString, leaving no firm_name key at all.
            putString("firm_name", firmName ?: name)
            putString("firm_nick_name", firmNickName)
            putString("gst_number", gstNumber)
            putString("gst_no", gstNo)
            putString("territory", territory)
            putString("city", city)
            putString("location", location)
            putString("zone", zone)
            putString("state", state)
            putString("region", region)
            putString("address", address)
            putString("pincode", pincode)
            putString("contact_person", contactPerson)
            putString("contact_person_role", contactPersonRole)
            putString("owner_name", ownerName)
            putString("phone", phone)
            putString("phone_number", phoneNumber)
            putString("phone_number_2", phoneNumber2)
            putString("email", email)
            putString("retailer_code", retailerCode)
            putString("distributor_code", distributorCode)
            putLong("distributor_id", distributorId)
            putString("distributor_name", distributorName)
            putString("category", category)
            putString("status", status)
            putString("sales_executive_name", salesExecutiveName)
            putString("sales_executive_phone_number", salesExecutivePhone)
            putString("sales_executive_email", salesExecutiveEmail)
            putString("payment_terms", paymentTerms)
            putString("secondary_retailer_name", secondaryRetailerName)
            putString("secondary_retailer_phone_number", secondaryRetailerPhone)
            putString("secondary_distributor_name", secondaryDistributorName)
            putString("secondary_distributor_phone_number", secondaryDistributorPhone)
            putString("secondary_distributor_birthday", secondaryDistributorBirthday)
            putString("secondary_distributor_anniversary", secondaryDistributorAnniversary)
            putDouble("credit_limit", creditLimit)
        }
        return Party360Data(
            party = data,
            partyType = partyType.lowercase(Locale.ROOT),
            mobile = displayPhone(),
            tracking = emptyList<Party360Tracking>(),
            orders = emptyList<Party360FilledOrder>(),
            visits = emptyList<ExecutiveVisit>(),
            outstanding = Party360Outstanding(id, null, null, null, creditLimit, null)
        )
    }

    private fun JsonObject.putString(key: String, value: String?) {
        // Null and blank values are both left out, so a missing key and a blank field look the
        // same to readers of this object.
        if (!value.isNullOrBlank()) addProperty(key, value)
    }

    private fun JsonObject.putLong(key: String, value: Long?) {
        if (value != null) addProperty(key, value)
    }

    private fun JsonObject.putDouble(key: String, value: Double?) {
        if (value != null) addProperty(key, value)
    }

    fun logVisit(partyType: String, partyId: Long?, partyName: String, notes: String) {
        deps.scope.launch {
            _isVisitLogging.value = true
            try {
                val token = deps.tokenManager.accessToken.first()
                // With no access token, nothing is sent and no message is shown. The finally block
                // still clears the logging flag.
                if (token != null) {
                    // Locale.US keeps the digits ASCII. The date uses the device's default time
                    // zone.
                    val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
                    val resp = deps.repository.logExecutiveVisit(
                        token, 
                        ExecutiveVisitRequest(
                            partyType = partyType, 
                            partyId = partyId, 
                            partyName = partyName, 
                            visitDate = today, 
                            notes = if (notes.isBlank()) null else notes
                        )
                    )
                    // Both checks are required. An HTTP 200 whose body has success other than true
                    // still goes to the error branch.
                    if (resp.isSuccessful && resp.body()?.success == true) {
                        deps.showSnackbar("Visit saved on server")
                        if (partyId != null) {
                            openParty360(partyType, partyId)
                        }
                    } else {
                        val error = resp.body()?.error?.message ?: "Server save failed: ${resp.code()}"
                        deps.showSnackbar(error)
                    }
                }
            } catch (e: CancellationException) {
                // Cancellation must be rethrown before the general catch, or a cancelled scope
                // would show an error snackbar and the coroutine would carry on as if it had
                // finished.
                throw e
            } catch (e: Exception) {
                Log.e("BdOps", "Error logging visit", e)
                deps.showSnackbar("Error logging visit: ${e.message}")
            } finally {
                // This runs on success, failure and cancellation, so the flag never stays true.
                _isVisitLogging.value = false
            }
        }
    }
}
