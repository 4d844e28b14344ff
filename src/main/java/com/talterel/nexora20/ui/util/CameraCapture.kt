package com.talterel.nexora20.ui.util

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat

/**
 * In-app camera capture on Android: requests [Manifest.permission.CAMERA] if needed,
 * then launches [TakeBackPicture] with the given output uri.
 */
@Composable
fun rememberCameraCapture(onResult: (Boolean) -> Unit): (Uri) -> Unit {
    val ctx = LocalContext.current
    // Launcher callbacks are registered once, so onResult is read through this to always call the
    // latest lambda.
    val result by rememberUpdatedState(onResult)
    // Keeps the output uri across the permission dialog, because the permission result only
    // carries a boolean.
    val pendingUri = remember { mutableStateOf<Uri?>(null) }
    val takePicture = rememberLauncherForActivityResult(
        TakeBackPicture(),
    ) { ok -> result(ok) }
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        val uri = pendingUri.value
        // Cleared before use so a later permission result cannot relaunch with a stale uri.
        pendingUri.value = null
        if (granted && uri != null) {
            runCatching { takePicture.launch(uri) }.onFailure { result(false) }
        } else {
            // On denial or a missing uri only a toast is shown; onResult is not called.
            Toast.makeText(
                ctx,
                "Allow camera to take a photo (Settings → Apps → NEXORA → Permissions)",
                Toast.LENGTH_LONG,
            ).show()
        }
    }
    return { uri: Uri ->
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            // A failed launch is reported to onResult as false.
            runCatching { takePicture.launch(uri) }.onFailure { result(false) }
        } else {
            pendingUri.value = uri
            permissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }
}
