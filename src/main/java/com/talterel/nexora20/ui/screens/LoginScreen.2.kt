package com.talterel.nexora20.ui.screens

import android.app.Activity
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.talterel.nexora20.ui.viewmodels.AuthState

/**
 * Reading .value inside a composable subscribes that scope to the state, and writing it schedules
 * recomposition of every reader.
 */
private fun readUsername(username: MutableState<String>): String = username.value

private fun writeUsername(
    username: MutableState<String>,
    value: String
) { username.value = value }

private fun readPassword(password: MutableState<String>): String = password.value

private fun writePassword(
    password: MutableState<String>,
    value: String
) { password.value = value }

private fun writePrefilled(
    prefilled: MutableState<Boolean>,
    value: Boolean
) { prefilled.value = value }

private fun readPrefilled(prefilled: MutableState<Boolean>): Boolean = prefilled.value

private fun readShowExitConfirm(showExitConfirm: MutableState<Boolean>): Boolean = showExitConfirm.value

private fun writeShowExitConfirm(
    showExitConfirm: MutableState<Boolean>,
    value: Boolean
) { showExitConfirm.value = value }

private fun readShowForgotPassword(showForgotPassword: MutableState<Boolean>): Boolean = showForgotPassword.value

private fun writeShowForgotPassword(
    showForgotPassword: MutableState<Boolean>,
    value: Boolean
) { showForgotPassword.value = value }

private fun readShowForgotUserId(showForgotUserId: MutableState<Boolean>): Boolean = showForgotUserId.value

private fun writeShowForgotUserId(
    showForgotUserId: MutableState<Boolean>,
    value: Boolean
) { showForgotUserId.value = value }

/**
 * These take read-only State, so this file can only observe these values, never set them.
 */
private fun readAuthState(authState: State<AuthState>): AuthState = authState.value

private fun readRememberedUsernames(rememberedUsernames: State<List<String>>): List<String> = rememberedUsernames.value

private fun readLastUsername(lastUsername: State<String>): String = lastUsername.value

private fun readServerWaking(serverWaking: State<Boolean>): Boolean = serverWaking.value

private fun readServerWakeHint(serverWakeHint: State<String>): String = serverWakeHint.value

private fun readServerWakeElapsedSec(serverWakeElapsedSec: State<Long>): Long = serverWakeElapsedSec.value

/**
 * Has no effect.
 */
private fun unitAction() {
    Unit
}

// Centered "NX" logo mark; white in monochrome mode.
@Composable
private fun logoBoxContent(isMono: Boolean) {
    Box(contentAlignment = Alignment.Center) {
        Text(
            "NX",
            style         = MaterialTheme.typography.headlineLarge,
            fontWeight    = FontWeight.Black,
            color         = if (isMono) Color.White else Color(0xFF0F1F47),
            letterSpacing = (-2).sp
        )
    }
}

private fun showExitConfirmTrue(showExitConfirm: MutableState<Boolean>) { showExitConfirm.value = true }

private fun showExitConfirmFalse(showExitConfirm: MutableState<Boolean>) { showExitConfirm.value = false }

/**
 * A null activity is a no-op because of the safe call; otherwise the host activity is closed.
 */
private fun finishActivity(activity: Activity?) { activity?.finish() }

/**
 * Same effect as showExitConfirmFalse; both only clear the flag, so the dialog hides on the next
 * recomposition.
 */
private fun dismissExitConfirm(showExitConfirm: MutableState<Boolean>) { showExitConfirm.value = false }
