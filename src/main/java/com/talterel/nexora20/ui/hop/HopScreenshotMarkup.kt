package com.talterel.nexora20.ui.hop

import android.graphics.Bitmap
import android.graphics.Paint
import android.graphics.Path
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.io.ByteArrayOutputStream
import kotlin.math.min

private const val PEN_DP = 5f

/**
 * Full-screen markup. The Dialog is created with decorFitsSystemWindows = false so the content
 * reaches under the status bar / nav bar; we then apply windowInsetsPadding to keep the Cancel /
 * Done buttons clear of those system areas. The image is fit using its ACTUAL drawn rect (Fit keeps
 * aspect ratio and centers with letterboxes), so drawing lands exactly on the picture — not skewed,
 * not offset by the header/status bar.
 */
@Composable
fun HopScreenshotMarkupDialog(
    shot: Bitmap,
    onSave: (ByteArray) -> Unit,
    onCancel: () -> Unit,
) {
    // Completed strokes. These are state lists, so each change redraws the Canvas.
    val strokes = remember { mutableStateListOf<List<Offset>>() }
    // Points of the stroke being dragged. This list is cleared at every drag start and end.
    val current = remember { mutableStateListOf<Offset>() }
    val image = remember(shot) { shot.asImageBitmap() }
    val penPx = with(LocalDensity.current) { PEN_DP.dp.toPx() }
    // [scale, offsetX, offsetY] of the image as drawn inside the canvas area (for Fit scaling).
    var fit = remember { floatArrayOf(1f, 0f, 0f) }

    Dialog(
        onDismissRequest = onCancel,
        properties = DialogProperties(
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,   // full width
            decorFitsSystemWindows = false,    // full screen (under status/nav bars)
        ),
    ) {
        Column(
            Modifier
                .fillMaxSize()
                .background(Color.Black)
                .windowInsetsPadding(WindowInsets.systemBars),
        ) {
            Text("Draw on the screenshot to show what to change", Modifier.padding(12.dp), color = Color.White)

            // The weight gives the drawing area all the height the header and buttons leave free.
            BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
                val bw = constraints.maxWidth.toFloat()
                val bh = constraints.maxHeight.toFloat()
                val s = min(bw / shot.width, bh / shot.height)
                // Recomputed on every layout pass so Done maps through the current box size. Fit
                // scales by the smaller ratio and centers. Example: a 1080x1800 box and a
                // 1080x2400 shot give s = 0.75, a drawn width of 810, offsetX = 135 and offsetY =
                // 0.
                fit = floatArrayOf(s, (bw - shot.width * s) / 2f, (bh - shot.height * s) / 2f)

                // Image and Canvas fill the same box, so touch positions share the coordinate
                // space used for the fit offsets. ContentScale.Fit centers the image, which
                // matches the offsets.
                Image(image, contentDescription = "Screenshot", contentScale = ContentScale.Fit, modifier = Modifier.fillMaxSize())
                Canvas(
                    Modifier
                        .fillMaxSize()
                        .pointerInput(Unit) {
                            // Ending or cancelling a drag both commit the current stroke.
                            detectDragGestures(
                                onDragStart = { current.clear(); current.add(it) },
                                onDragEnd = { strokes.add(current.toList()); current.clear() },
                                onDragCancel = { strokes.add(current.toList()); current.clear() },
                                onDrag = { change, _ -> current.add(change.position) },
                            )
                        },
                ) {
                    // The in-progress stroke is included so it shows while dragging. Strokes with
                    // fewer than two points are skipped.
                    for (stroke in (strokes + listOf(current.toList())).filter { it.size > 1 }) {
                        val p = androidx.compose.ui.graphics.Path().apply {
                            moveTo(stroke[0].x, stroke[0].y)
                            for (pt in stroke.drop(1)) lineTo(pt.x, pt.y)
                        }
                        drawPath(p, color = Color.Red, style = Stroke(width = penPx, cap = StrokeCap.Round, join = StrokeJoin.Round))
                    }
                }
            }

            Row(Modifier.fillMaxWidth().padding(8.dp), horizontalArrangement = Arrangement.SpaceBetween) {
                Row {
                    // Undo removes only the last committed stroke. Both buttons are disabled when
                    // there are no strokes.
                    TextButton({ if (strokes.isNotEmpty()) strokes.removeAt(strokes.lastIndex) }, enabled = strokes.isNotEmpty()) { Text("Undo") }
                    TextButton({ strokes.clear() }, enabled = strokes.isNotEmpty()) { Text("Clear") }
                }
                Row {
                    TextButton(onCancel) { Text("Cancel") }
                    TextButton({
                        val s = fit[0]; val ox = fit[1]; val oy = fit[2]
                        // A Canvas needs a mutable bitmap, so the marks go on an ARGB_8888 copy
                        // and shot is left as it is.
                        val out = shot.copy(Bitmap.Config.ARGB_8888, true)
                        val c = android.graphics.Canvas(out)
                        val p = Paint().apply {
                            color = android.graphics.Color.RED
                            style = Paint.Style.STROKE
                            isAntiAlias = true
                            // Divided by the scale so the saved line looks as thick as on screen.
                            // With penPx 15 and s 0.75, the stroke is 20 bitmap pixels.
                            strokeWidth = penPx / s
                            strokeCap = Paint.Cap.ROUND
                            strokeJoin = Paint.Join.ROUND
                        }
                        // Map screen space back to bitmap px by undoing the Fit transform.
                        for (stroke in (strokes + listOf(current.toList())).filter { it.size > 1 }) {
                            val pth = Path()
                            // A point dragged in the letterbox maps outside the bitmap bounds, and
                            // that part of the stroke is not drawn.
                            stroke.forEachIndexed { i, pt ->
                                val bx = (pt.x - ox) / s; val by = (pt.y - oy) / s
                                if (i == 0) pth.moveTo(bx, by) else pth.lineTo(bx, by)
                            }
                            c.drawPath(pth, p)
                        }
                        val bos = ByteArrayOutputStream()
                        // The output is JPEG at quality 85, and any marks fill in on top of the
                        // copy.
                        out.compress(Bitmap.CompressFormat.JPEG, 85, bos)
                        onSave(bos.toByteArray())
                    }) { Text("Done") }
                }
            }
        }
    }
}

/** "Take screenshot" button on the note form; opens the markup dialog for the given screenshot. */
@Composable
fun HopNoteScreenshotButton(
    shot: Bitmap,
    added: Boolean,
    onAdd: (ByteArray) -> Unit,
) {
    var open by remember { mutableStateOf(false) }
    // Always visible and clickable; only its label changes once a screenshot is added.
    OutlinedButton(onClick = { open = true }, modifier = Modifier.fillMaxWidth()) {
        Text(if (added) "📸 Screenshot added ✓ (add again)" else "📸 Take screenshot of the screen behind")
    }
    if (open) {
        HopScreenshotMarkupDialog(shot, onSave = { png -> onAdd(png); open = false }, onCancel = { open = false })
    }
}
