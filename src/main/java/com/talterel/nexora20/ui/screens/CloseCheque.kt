package com.talterel.nexora20.ui.screens

import androidx.compose.runtime.MutableState
import com.talterel.nexora20.ui.viewmodels.AuthViewModel

internal suspend fun closeCheque(model: AuthViewModel, id: Long, acc: Long, chequeMsg: MutableState<String?>) {
                                                        try {
                                                            model.closeHopCheque(id, acc)
                                                        } catch (e: Exception) {
                                                            // Only failures write chequeMsg; success leaves any
                                                            // earlier message in place, and a message-less
                                                            // exception clears it.
                                                            chequeMsg.value = e.message
                                                        }
                                                    }
