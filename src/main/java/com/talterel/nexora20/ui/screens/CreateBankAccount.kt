package com.talterel.nexora20.ui.screens

import androidx.compose.runtime.MutableState
import com.talterel.nexora20.data.model.HopCreateBankAccountRequest
import com.talterel.nexora20.ui.viewmodels.AuthViewModel

internal suspend fun createBankAccount(model: AuthViewModel, request: HopCreateBankAccountRequest, busy: MutableState<Boolean>, formError: MutableState<String?>, form: MutableState<String?>) {
                                                                // busy stays true for the whole call, and the
                                                                // previous error is cleared before each attempt.
                                                                busy.value = true
                                                                formError.value = null
                                                                try {
                                                                    model.createHopBankAccount(request)
                                                                    // Reached only if the create call returns without
                                                                    // throwing, so a failed save leaves form untouched.
                                                                    form.value = null
                                                                } catch (e: Exception) {
                                                                    // Exceptions without a message still show fallback
                                                                    // text.
                                                                    formError.value = e.message ?: "Save failed"
                                                                } finally {
                                                                    // Runs on success and failure alike, so busy never
                                                                    // stays stuck.
                                                                    busy.value = false
                                                                }
                                                            }
