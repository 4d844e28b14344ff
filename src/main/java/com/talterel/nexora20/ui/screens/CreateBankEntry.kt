package com.talterel.nexora20.ui.screens

import androidx.compose.runtime.MutableState
import com.talterel.nexora20.data.model.HopBankEntryRequest
import com.talterel.nexora20.ui.viewmodels.AuthViewModel

internal suspend fun createBankEntry(model: AuthViewModel, request: HopBankEntryRequest, busy: MutableState<Boolean>, formError: MutableState<String?>, form: MutableState<String?>) {
                                                                // Marks work in progress and drops any stale error
                                                                // before trying again.
                                                                busy.value = true
                                                                formError.value = null
                                                                try {
                                                                    model.createHopBankEntry(request)
                                                                    // Cleared only after the create call returns
                                                                    // normally; on failure form keeps its value.
                                                                    form.value = null
                                                                } catch (e: Exception) {
                                                                    // A null message falls back to generic text.
                                                                    formError.value = e.message ?: "Save failed"
                                                                } finally {
                                                                    // Always resets busy, whichever path was taken.
                                                                    busy.value = false
                                                                }
                                                            }
