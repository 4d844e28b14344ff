package com.talterel.nexora20.ui.screens

import androidx.compose.runtime.MutableState
import com.talterel.nexora20.data.model.HopCheque
import com.talterel.nexora20.ui.viewmodels.AuthViewModel

internal suspend fun reopenCheque(model: AuthViewModel, ch: HopCheque, chequeMsg: MutableState<String?>) {
                                                                            try {
                                                                                // A null ch.id makes !! throw inside the try, so it
                                                                                // is caught like any other failure.
                                                                                model.reopenHopCheque(ch.id!!)
                                                                            } catch (e: Exception) {
                                                                                // May store null when the exception has no message.
                                                                                chequeMsg.value = e.message
                                                                            }
                                                                        }
