package com.talterel.nexora20.ui.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.result.contract.ActivityResultContracts

/**
 * [ActivityResultContracts.TakePicture] that asks the camera app to open on the back camera.
 * The result is true when the photo was written to the given uri.
 */
class TakeBackPicture : ActivityResultContracts.TakePicture() {
    override fun createIntent(context: Context, input: Uri): Intent =
        super.createIntent(context, input)
            // Camera apps that don't read these extras keep their last lens.
            .putExtra("android.intent.extras.CAMERA_FACING", 0)
            .putExtra("android.intent.extra.USE_FRONT_CAMERA", false)
}
