package com.talterel.nexora20.ui.screens

import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.rememberTransformableState
import androidx.compose.foundation.gestures.transformable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.FitScreen
import androidx.compose.material.icons.rounded.Remove
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

private val PdfZoomMin = 1f
private val PdfZoomMax = 5f

@Composable
fun NexoraPdfViewerSheet(
    file: File,
    title: String,
    onDismiss: () -> Unit,
    subtitle: String = "saved on this phone"
) {
    val scheme = MaterialTheme.colorScheme
    val density = LocalDensity.current
    // 960dp is clamped to 640..1600 px here, and renderPdfPageRange clamps again to 480..1200, so
    // the width actually used is 640..1200. At density 2.0, 1920 becomes 1600 and then 1200.
    val targetWidthPx = density.run { 960.dp.roundToPx() }.coerceIn(640, 1600)
    val absolutePath = file.absolutePath
    // All state is keyed on the path, so opening a different file starts from a clean slate
    // instead of showing the old pages.
    var pageBitmaps by remember(absolutePath) { mutableStateOf<List<Bitmap>>(emptyList()) }
    val bitmapHolder = remember(absolutePath) { mutableListOf<Bitmap>() }
    var pageCount by remember(absolutePath) { mutableIntStateOf(0) }
    var error by remember(absolutePath) { mutableStateOf<String?>(null) }
    var loading by remember(absolutePath) { mutableStateOf(true) }
    var zoomScale by remember(absolutePath) { mutableFloatStateOf(1f) }

    // This restarts when the path or width changes, so it clears every result from the previous
    // run before rendering again.
    LaunchedEffect(absolutePath, targetWidthPx) {
        loading = true
        error = null
        pageCount = 0
        pageBitmaps = emptyList()
        bitmapHolder.clear()

        // Only the first page is rendered before the spinner is hidden, so a long document shows
        // its first page without waiting for the rest.
        val first = withContext(Dispatchers.IO) {
            renderPdfPageRange(
                file = file,
                targetWidthPx = targetWidthPx,
                start = 0,
                maxPages = 1
            )
        }
        loading = false
        first.onSuccess { batch ->
            pageCount = batch.totalPages
            bitmapHolder.addAll(batch.pages)
            pageBitmaps = batch.pages
        }.onFailure { err ->
            error = err.message ?: "Could not open PDF"
            // This leaves the whole effect, so no further pages are tried after the file fails to
            // open.
            return@LaunchedEffect
        }

        val totalPages = first.getOrNull()?.totalPages ?: return@LaunchedEffect
        if (totalPages <= 1) return@LaunchedEffect

        // Remaining pages are rendered one at a time so the first page shows right away.
        for (pageIndex in 1 until totalPages.coerceAtMost(40)) {
            // This stops rendering once the effect is cancelled by a new path or by leaving
            // composition.
            coroutineContext.ensureActive()
            val next = withContext(Dispatchers.IO) {
                renderPdfPageRange(file, targetWidthPx, pageIndex, 1)
            }
            val page = next.getOrNull()?.pages?.firstOrNull()
                ?: break
            bitmapHolder.add(page)
            // A new list is assigned rather than mutated, so Compose sees the change and
            // recomposes.
            pageBitmaps = pageBitmaps + page
        }
    }

    DisposableEffect(absolutePath) {
        onDispose {
            // This only drops the holder's references, and the bitmaps themselves are not recycled
            // here.
            bitmapHolder.clear()
        }
    }

    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
        ),
    ) {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = scheme.surface,
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .fillMaxSize()
                    .statusBarsPadding()
                    .padding(horizontal = 16.dp)
                    .padding(top = 12.dp, bottom = 24.dp),
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            "NEXORA",
                            style = MaterialTheme.typography.labelSmall,
                            color = scheme.primary,
                            fontWeight = FontWeight.SemiBold,
                        )
                        Text(
                            title,
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.Bold,
                        )
                        if (pageCount > 0) {
                            Text(
                                "${pageBitmaps.size} / $pageCount page${if (pageCount == 1) "" else "s"} · $subtitle",
                                style = MaterialTheme.typography.labelSmall,
                                color = scheme.onSurface.copy(alpha = 0.5f),
                            )
                        }
                    }
                    if (pageBitmaps.isNotEmpty()) {
                        PdfZoomControls(
                            scale = zoomScale,
                            onZoomIn = {
                                zoomScale = (zoomScale * 1.25f).coerceAtMost(PdfZoomMax)
                            },
                            onZoomOut = {
                                zoomScale = (zoomScale / 1.25f).coerceAtLeast(PdfZoomMin)
                            },
                            onReset = { zoomScale = 1f },
                        )
                    }
                    IconButton(onClick = onDismiss) {
                        Icon(Icons.Rounded.Close, contentDescription = "Close")
                    }
                }
                Spacer(Modifier.height(12.dp))
                when {
                    loading -> Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(280.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        CircularProgressIndicator()
                    }

                    error != null -> Text(
                        error.orEmpty(),
                        color = scheme.error,
                    )

                    else -> NexoraPdfZoomablePages(
                        pageBitmaps = pageBitmaps,
                        scheme = scheme,
                        scale = zoomScale,
                        onScaleChange = { zoomScale = it },
                    )
                }
            }
        }
    }
}

@Composable
private fun PdfZoomControls(
    scale: Float,
    onZoomIn: () -> Unit,
    onZoomOut: () -> Unit,
    onReset: () -> Unit,
) {
    // Truncates rather than rounds, so 1.5625 shows as 156%.
    val percent = (scale * 100).toInt()
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        modifier = Modifier.padding(end = 4.dp),
    ) {
        FilledTonalIconButton(
            onClick = onZoomOut,
            enabled = scale > PdfZoomMin + 0.01f,
        ) {
            Icon(Icons.Rounded.Remove, contentDescription = "Zoom out")
        }
        Text(
            "$percent%",
            style = MaterialTheme.typography.labelMedium,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.width(44.dp),
            textAlign = TextAlign.Center,
        )
        FilledTonalIconButton(
            onClick = onZoomIn,
            enabled = scale < PdfZoomMax - 0.01f,
        ) {
            Icon(Icons.Rounded.Add, contentDescription = "Zoom in")
        }
        FilledTonalIconButton(
            onClick = onReset,
            enabled = scale > PdfZoomMin + 0.01f,
        ) {
            Icon(Icons.Rounded.FitScreen, contentDescription = "Fit to screen")
        }
    }
}

@Composable
private fun NexoraPdfZoomablePages(
    pageBitmaps: List<Bitmap>,
    scheme: ColorScheme,
    scale: Float,
    onScaleChange: (Float) -> Unit,
) {
    // Offsets are in pixels of the scaled layer and are kept only while zoomed past the pan
    // threshold.
    var offsetX by remember { mutableFloatStateOf(0f) }
    var offsetY by remember { mutableFloatStateOf(0f) }

    LaunchedEffect(scale) {
        // Resets the pan when the zoom returns to 1 through the buttons, which bypass the gesture
        // handler.
        if (scale <= PdfZoomMin + 0.01f) {
            offsetX = 0f
            offsetY = 0f
        }
    }

    val transformState = rememberTransformableState { zoomChange, panChange, _ ->
        val newScale = (scale * zoomChange).coerceIn(PdfZoomMin, PdfZoomMax)
        onScaleChange(newScale)
        // Below 1.05 a drag resets the offset instead of panning, so a nearly unzoomed page cannot
        // drift off-centre.
        if (newScale > PdfZoomMin + 0.05f) {
            offsetX += panChange.x
            offsetY += panChange.y
        } else {
            offsetX = 0f
            offsetY = 0f
        }
    }

    // This uses the same 0.05 threshold as the gesture handler, so list scrolling and layer
    // panning are never both active.
    val canPan = scale > PdfZoomMin + 0.05f

    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .transformable(state = transformState)
                .graphicsLayer {
                    scaleX = scale
                    scaleY = scale
                    translationX = offsetX
                    translationY = offsetY
                },
            verticalArrangement = Arrangement.spacedBy(10.dp),
            userScrollEnabled = !canPan,
        ) {
            // The index works as a key because pages are only ever appended, never reordered or
            // removed.
            items(pageBitmaps.size, key = { it }) { index ->
                val bitmap = pageBitmaps[index]
                Column {
                    Text(
                        "Page ${index + 1}",
                        style = MaterialTheme.typography.labelSmall,
                        color = scheme.onSurface.copy(alpha = 0.45f),
                        modifier = Modifier.padding(bottom = 4.dp),
                    )
                    Image(
                        bitmap = bitmap.asImageBitmap(),
                        contentDescription = "Page ${index + 1}",
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(8.dp))
                            .background(Color.White),
                        contentScale = ContentScale.FillWidth,
                    )
                }
            }
        }
        if (canPan) {
            Surface(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(8.dp),
                shape = RoundedCornerShape(999.dp),
                color = scheme.surfaceVariant.copy(alpha = 0.92f),
            ) {
                Text(
                    "${(scale * 100).toInt()}% · drag to pan",
                    style = MaterialTheme.typography.labelSmall,
                    color = scheme.onSurface.copy(alpha = 0.7f),
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                )
            }
        } else if (pageBitmaps.isNotEmpty()) {
            Surface(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(8.dp),
                shape = RoundedCornerShape(999.dp),
                color = scheme.surfaceVariant.copy(alpha = 0.92f),
            ) {
                Text(
                    "Pinch or use + / − to zoom",
                    style = MaterialTheme.typography.labelSmall,
                    color = scheme.onSurface.copy(alpha = 0.7f),
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                )
            }
        }
    }
}

data class PdfRenderBatch(
    val totalPages: Int,
    val pages: List<Bitmap>,
)

fun renderPdfPageRange(
    file: File,
    targetWidthPx: Int,
    start: Int,
    maxPages: Int,
): Result<PdfRenderBatch> = runCatching {
    /**
     * runCatching turns this and every exception below into a failed Result. Files shorter than 16
     * bytes are rejected before opening.
     */
    check(file.exists() && file.length() >= 16L) { "PDF file is empty" }

    val fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    val renderer = try {
        PdfRenderer(fd)
    } catch (e: Throwable) {
        fd.close()
        throw e
    }
    try {
        val totalPages = renderer.pageCount
        check(totalPages > 0) { "PDF has no pages" }

        val width = targetWidthPx.coerceIn(480, 1200)
        // Example: start 0, maxPages 1 and 10 pages gives end 1. If start is at or past the cap,
        // the range is empty and an empty batch is returned.
        val end = (start + maxPages).coerceAtMost(totalPages.coerceAtMost(40))
        val bitmaps = buildList {
            for (index in start until end) {
                renderer.openPage(index).use { page ->
                    val ratio = width.toFloat() / page.width.coerceAtLeast(1)
                    // Example: a 612×792 page at width 1200 gives ratio ≈1.96 and height 1552.
                    // Outside 200..2200 the bitmap no longer keeps the page's aspect ratio. In
                    // ARGB_8888 a 1200×1552 bitmap takes about 7.4 MB.
                    val height = (page.height * ratio).toInt().coerceIn(200, 2200)
                    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                    // render only draws page content, so without this, areas with no fill would
                    // stay transparent.
                    bitmap.eraseColor(android.graphics.Color.WHITE)
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                    add(bitmap)
                }
            }
        }
        PdfRenderBatch(totalPages = totalPages, pages = bitmaps)
    } finally {
        // The renderer is closed before the descriptor it reads from.
        renderer.close()
        fd.close()
    }
}
