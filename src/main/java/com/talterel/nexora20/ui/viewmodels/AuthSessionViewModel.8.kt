package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.ui.viewmodels.core.NexoraViewModelDeps
import com.talterel.nexora20.ui.viewmodels.core.plainHttpError
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

// Password-reset, secret-question and recovery-PIN operations, which run their
// repository calls in the deps scope and push results into state flows.
class AuthSessionViewModel(internal val deps: NexoraViewModelDeps) {
    // ─── Auth State ──────────────────────────────────────────────────────

    private val _forgotPasswordState = MutableStateFlow<ForgotPasswordState>(ForgotPasswordState.Idle)
    fun resetPasswordWithEmailCode(username: String, code: String, newPassword: String) {
        deps.scope.launch {
            _forgotPasswordState.value = ForgotPasswordState.Loading
            try {
                val response = deps.repository.resetPasswordWithCode(username, code, newPassword)
                // A 2xx reply alone is not success: the body's success flag must also be true,
                // otherwise the reply is reported as an error.
                if (response.isSuccessful && response.body()?.success == true) {
                    _forgotPasswordState.value = ForgotPasswordState.Success(
                        response.body()?.message ?: "Password reset successful"
                    )
                } else {
                    val body = response.body()
                    // Message precedence is the structured error message, then the body's plain
                    // message, then a generic text built from the HTTP response.
                    val message = body?.error?.message
                        ?: body?.message
                        ?: plainHttpError("Could not reset password", response)
                    _forgotPasswordState.value = ForgotPasswordState.Error(message)
                }
            } catch (e: Exception) {
                // Thrown exceptions, network failures included, also end in Error, so the state
                // never stays at Loading.
                _forgotPasswordState.value = ForgotPasswordState.Error(
                    e.message ?: "Network error. Check connection and retry."
                )
            }
        }
    }

    // ─── Recovery PIN + Secret Questions ──────────────────────────────────

    /** Get the secret question hint for a username (public) */
    fun loadSecretQuestionHint(username: String, onResult: (String?) -> Unit) {
        deps.scope.launch {
            try {
                val response = deps.repository.secretQuestionHint(username.trim())
                // Null means no hint, whether from a non-2xx reply, a missing body or missing
                // data. An exception also yields null, so callers cannot tell these cases apart.
                onResult(response.body()?.data?.secretQuestion)
            } catch (_: Exception) {
                onResult(null)
            }
        }
    }

    private val _recoveryPinHasBeenSet = MutableStateFlow(false)
    val recoveryPinHasBeenSet: StateFlow<Boolean> = _recoveryPinHasBeenSet.asStateFlow()
    fun refreshRecoveryPinStatus() {
        deps.scope.launch {
            try {
                // With no stored access token this returns silently and both flags keep their
                // current values.
                val token = deps.tokenManager.accessToken.first() ?: return@launch
                val response = deps.repository.getRecoveryPinStatus(token)
                if (response.isSuccessful) {
                    // A 2xx reply with no data resets both flags to false. A failed reply leaves
                    // them untouched.
                    _recoveryPinHasBeenSet.value = response.body()?.data?.hasRecoveryPin ?: false
                    _hasSecretQuestion.value = response.body()?.data?.hasSecretQuestion ?: false
                }
            } catch (_: Exception) {}
        }
    }

    private val _secretQuestions = MutableStateFlow<List<String>>(emptyList())
    val secretQuestions: StateFlow<List<String>> = _secretQuestions.asStateFlow()
    fun loadSecretQuestions() {
        deps.scope.launch {
            try {
                val response = deps.repository.listSecretQuestions()
                if (response.isSuccessful) {
                    // A failed request keeps the previously loaded list. A 2xx reply without data
                    // clears it.
                    _secretQuestions.value = response.body()?.data?.questions ?: emptyList()
                }
            } catch (_: Exception) {}
        }
    }

    private val _hasSecretQuestion = MutableStateFlow(false)
    val hasSecretQuestion: StateFlow<Boolean> = _hasSecretQuestion.asStateFlow()
    fun setSecretQuestion(question: String, answer: String) {
        deps.scope.launch {
            try {
                // Without an access token nothing is sent and no snackbar is shown.
                val token = deps.tokenManager.accessToken.first() ?: return@launch
                val response = deps.repository.setMySecretQuestion(token, question, answer)
                if (response.isSuccessful && response.body()?.success == true) {
                    _hasSecretQuestion.value = true
                    deps.showSnackbar("Secret question saved")
                } else {
                    deps.showSnackbar(
                        response.body()?.error?.message
                            ?: plainHttpError("Could not save secret question", response)
                    )
                }
            } catch (e: Exception) {
                deps.showSnackbar(e.message ?: "Network error. Check connection and retry.")
            }
        }
    }

}
