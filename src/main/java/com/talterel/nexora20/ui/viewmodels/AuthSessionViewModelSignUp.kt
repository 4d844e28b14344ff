package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.SignUpRequest

/**
 * Blank optional fields are sent as null, not empty strings. Company name and username are trimmed
 * but may still be empty. Password and category pass through untouched.
 */
suspend fun AuthSessionViewModel.signUpResponse(
    companyName: String,
    fullName: String,
    phone: String,
    username: String,
    password: String,
    email: String?,
    category: String,
    secretQuestion: String?,
    secretAnswer: String?,
    inviteCode: String?,
    emailCode: String?,
) = deps.repository.signUp(
    SignUpRequest(
        companyName = companyName.trim(),
        name = fullName.trim().takeIf { it.isNotEmpty() },
        phone = phone.trim().takeIf { it.isNotEmpty() },
        username = username.trim(),
        password = password,
        email = email?.trim()?.takeIf { it.isNotEmpty() },
        businessCategory = category,
        securityQuestion = secretQuestion?.trim()?.takeIf { it.isNotEmpty() },
        securityAnswer = secretAnswer?.trim()?.takeIf { it.isNotEmpty() },
        inviteCode = inviteCode?.trim()?.takeIf { it.isNotEmpty() },
        emailVerificationCode = emailCode?.trim()?.takeIf { it.isNotEmpty() },
    ),
)
