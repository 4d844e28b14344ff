package com.talterel.nexora20.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.compose.runtime.State

import com.talterel.nexora20.ui.viewmodels.AuthViewModel

fun openGdriveOauth(
    gdriveOauthUrl: State<String?>,
    context: Context,
    viewModel: AuthViewModel
) {
    // Does nothing while no URL is pending.
    gdriveOauthUrl.value?.let { url ->
        try {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                    addCategory(Intent.CATEGORY_BROWSABLE)
                    // Required when the context is not an Activity.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
            )
        } catch (e: Exception) {
            viewModel.showSnackbar("Cannot open browser: ${e.message}")
        } finally {
            // Runs on success or failure, so the same URL is never launched twice.
            viewModel.clearGdriveOauthUrl()
        }
    }
}
