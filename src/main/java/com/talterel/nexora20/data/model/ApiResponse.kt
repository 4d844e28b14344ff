package com.talterel.nexora20.data.model

/**
 * The backend's common envelope: success flag, payload, structured error and an optional message.
 * success reads as false when the key is absent.
 */
data class ApiResponse<T>(
    val success: Boolean = false,
    val data: T? = null,
    val error: ApiError? = null,
    val message: String? = null,
)
