package com.talterel.nexora20.ui.screens

import android.graphics.Color as AndroidColor
import android.media.MediaPlayer
import android.net.Uri
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.VideoView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.talterel.nexora20.R
import com.talterel.nexora20.ui.viewmodels.AuthViewModel
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.delay

@Composable
fun BootSplashScreen(
    viewModel: AuthViewModel,
    onFinished: (isLoggedIn: Boolean) -> Unit
) {
    val session by viewModel.userSession.collectAsState()
    val bootReady by viewModel.bootWarmReady.collectAsState()
    val bootVolumePercent by viewModel.bootVolumePercent.collectAsState()

    var volumeReady by remember { mutableStateOf(false) }

    val volumeHolder = remember { mutableIntStateOf(0) }
    val mediaPlayerRef = remember { AtomicReference<MediaPlayer?>(null) }
    val videoFinished = remember { AtomicBoolean(false) }
    var videoDone by remember { mutableStateOf(false) }
    var navigated by remember { mutableStateOf(false) }
    var skipIntro by remember { mutableStateOf(false) }
    /** Fallback delay before the intro counts as finished; updated from the video duration once prepared. */
    val safetyTimeoutMs = remember { mutableIntStateOf(14_000) }

    LaunchedEffect(Unit) {
        volumeHolder.intValue = viewModel.resolvedBootVolumePercent().coerceIn(0, 100)
        volumeReady = true
        mediaPlayerRef.get()?.let { mp ->
            val f = volumeHolder.intValue.coerceIn(0, 100) / 100f
            // Any exception from the player is swallowed so a volume update can't crash the
            // splash.
            runCatching { mp.setVolume(f, f) }
        }
    }

    LaunchedEffect(bootVolumePercent, volumeReady) {
        if (!volumeReady) return@LaunchedEffect
        volumeHolder.intValue = bootVolumePercent.coerceIn(0, 100)
        mediaPlayerRef.get()?.let { mp ->
            val f = volumeHolder.intValue / 100f
            runCatching { mp.setVolume(f, f) }
        }
    }

    LaunchedEffect(Unit) {
        viewModel.warmBootPreload()
    }

    LaunchedEffect(session) {
        if (session != null) {
            skipIntro = true
            // An existing session skips the intro: the video is removed and navigation is
            // logged-in.
            markVideoDone(videoFinished) { videoDone = it }
            finishNow(navigated, { navigated = it }, onFinished, true)
        }
    }

    // Keyed on the timeout value, so when the prepared listener changes it, the delay restarts in
    // full from that moment.
    LaunchedEffect(safetyTimeoutMs.intValue, skipIntro) {
        if (skipIntro) return@LaunchedEffect
        delay(safetyTimeoutMs.intValue.toLong())
        markVideoDone(videoFinished) { videoDone = it }
    }

    LaunchedEffect(videoDone, bootReady, session, skipIntro) {
        if (navigated) return@LaunchedEffect
        if (session != null) {
            finishNow(navigated, { navigated = it }, onFinished, true)
            return@LaunchedEffect
        }
        if (!videoDone) return@LaunchedEffect
        if (!bootReady) {
            // Waits only once: if warm-up is still not ready afterwards, navigation goes ahead
            // anyway.
            delay(400)
        }
        if (navigated) return@LaunchedEffect
        // Re-reads the live session as well, since the captured value may be stale after the 400
        // ms wait.
        val stillLoggedOut = session == null && viewModel.userSession.value == null
        finishNow(navigated, { navigated = it }, onFinished, !stillLoggedOut)
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
    ) {
        if (volumeReady && !skipIntro) {
            AndroidView(
                modifier = Modifier.fillMaxSize(),
                factory = { ctx ->
                    FrameLayout(ctx).apply {
                        val container = this
                        layoutParams = FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT
                        )
                        setBackgroundColor(AndroidColor.BLACK)
                        
                        val videoView = VideoView(ctx).apply {
                            layoutParams = FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.MATCH_PARENT,
                                FrameLayout.LayoutParams.MATCH_PARENT,
                                Gravity.CENTER
                            )
                            setVideoURI(
                                Uri.parse(
                                    "android.resource://${ctx.packageName}/${R.raw.boot_logo}"
                                )
                            )
                            setOnPreparedListener { mp ->
                                mediaPlayerRef.set(mp)
                                mp.isLooping = false
                                val f = volumeHolder.intValue.coerceIn(0, 100) / 100f
                                mp.setVolume(f, f)
                                val d = mp.duration
                                if (d > 0) {
                                    // Fallback runs 1.5 s past the video's length, clamped to 8–30
                                    // s. A 5 000 ms clip gives 6 500, raised to 8 000; a 20 000 ms
                                    // clip gives 21 500.
                                    safetyTimeoutMs.intValue = (d + 1500).coerceIn(8_000, 30_000)
                                }
                                
                                // Crop to fill logic (ImageView scaleType=CENTER_CROP for VideoView)
                                val vW = mp.videoWidth.coerceAtLeast(1)
                                // Unknown video dimensions report 0, so they are floored at 1 to
                                // avoid dividing by zero.
                                val vH = mp.videoHeight.coerceAtLeast(1)
                                
                                // Posted so the container has been measured. Its size is floored
                                // at 1 to keep the ratios finite.
                                post {
                                    val parentW = container.width.coerceAtLeast(1)
                                    val parentH = container.height.coerceAtLeast(1)
                                    
                                    // Center-crop: the larger ratio makes the video cover both
                                    // axes, and the overflow is centered and clipped. For a
                                    // 1080×2400 parent and a 1920×1080 video, scale = max(0.5625,
                                    // 2.222) = 2.222, giving 4266×2400.
                                    val scale = maxOf(parentW.toFloat() / vW, parentH.toFloat() / vH)
                                    val targetW = (vW * scale).toInt()
                                    val targetH = (vH * scale).toInt()
                                    
                                    layoutParams = FrameLayout.LayoutParams(targetW, targetH, Gravity.CENTER)
                                    requestLayout()
                                }
                                
                                start()
                            }
                            setOnCompletionListener {
                                // Drops the finished player so later volume changes don't touch
                                // it.
                                mediaPlayerRef.set(null)
                                markVideoDone(videoFinished) { videoDone = it }
                            }
                            // Returning true marks the error as handled. The screen then falls
                            // through to navigation instead of VideoView's own error handling.
                            setOnErrorListener { _, _, _ ->
                                mediaPlayerRef.set(null)
                                markVideoDone(videoFinished) { videoDone = it }
                                true
                            }
                        }
                        addView(videoView)
                    }
                }
            )
        }

        // Spinner shows while the intro is skipped or the video has ended before boot warm-up is
        // ready.
        val stayLoading = !volumeReady || skipIntro || (videoDone && !bootReady)
        if (stayLoading) {
            CircularProgressIndicator(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 36.dp)
                    .size(22.dp),
                color = Color.White.copy(alpha = 0.55f),
                strokeWidth = 2.dp
            )
        }
    }
}

private fun markVideoDone(videoFinished: AtomicBoolean, videoDone: (Boolean) -> Unit) {
    // Completion, error, timeout and a found session can each end the intro. compareAndSet lets
    // only the first one flip videoDone.
    if (videoFinished.compareAndSet(false, true)) {
        videoDone(true)
    }
}

private fun finishNow(
    navigated: Boolean,
    setNavigated: (Boolean) -> Unit,
    onFinished: (Boolean) -> Unit,
    loggedIn: Boolean
) {
    // One navigation per screen, however many effects call this.
    if (navigated) return
    setNavigated(true)
    onFinished(loggedIn)
}
