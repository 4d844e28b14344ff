package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.ApiResponse
import com.talterel.nexora20.data.model.Customer
import retrofit2.Response

/**
 * Customers arrive wrapped twice, in Response then ApiResponse; unwrap both.
 */
internal suspend fun HopViewModel.requestCustomers(token: String): Response<ApiResponse<List<Customer>>> =
    deps.repository.getCustomers(token)
