package com.talterel.nexora20.ui.util

import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.onFocusEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import kotlinx.coroutines.delay
import kotlin.math.max

@Composable
fun rememberDismissKeyboard(): () -> Unit {
    val focusManager = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    return remember(focusManager, keyboard) {
        {
            // force clears focus even when the focused node would refuse to give it up.
            focusManager.clearFocus(force = true)
            keyboard?.hide()
        }
    }
}

@Composable
fun HideKeyboardOnChange(key: Any?) {
    val dismiss = rememberDismissKeyboard()
    LaunchedEffect(key) {
        dismiss()
    }
}

fun Modifier.dismissKeyboardOnTapOutside(onDismiss: () -> Unit): Modifier = pointerInput(onDismiss) {
    // Keyed on the callback so a new lambda restarts the detector instead of calling a stale one.
    detectTapGestures { onDismiss() }
}

fun Modifier.nexoraImeRoot(): Modifier = imePadding()

@Composable
fun KeepFocusedFieldAboveIme() {
    val view = LocalView.current
    val density = LocalDensity.current
    // Takes the larger of the Compose and the view inset readings, so a zero from one source does
    // not hide a keyboard the other reports.
    val imeBottom = max(WindowInsets.ime.getBottom(density), viewImeBottom(view))
    val extraPx = with(density) { 72.dp.roundToPx() }
    // The layout listener is registered once per view, so it reads the latest keyboard height
    // through this state rather than a captured value.
    val imeBottomState = rememberUpdatedState(imeBottom)

    DisposableEffect(view, extraPx) {
        val listener = ViewTreeObserver.OnGlobalLayoutListener {
            bringFocusedIntoView(imeBottomState, view, extraPx)
        }
        view.viewTreeObserver.addOnGlobalLayoutListener(listener)
        onDispose {
            // Removing a listener from an observer that is no longer alive throws, so it is
            // skipped then.
            if (view.viewTreeObserver.isAlive) {
                view.viewTreeObserver.removeOnGlobalLayoutListener(listener)
            }
        }
    }

    LaunchedEffect(imeBottom, extraPx) {
        // The first pass waits briefly for layout; the second runs only while the keyboard is up,
        // after its animation has moved things further.
        delay(40)
        bringFocusedIntoView(imeBottomState, view, extraPx)
        if (imeBottom > 0) {
            delay(180)
            bringFocusedIntoView(imeBottomState, view, extraPx)
        }
    }
}

// Scrolls the focused rect (plus extraPx margin) into view when it would be covered by the visible IME.
private fun bringFocusedIntoView(
    imeBottomState: State<Int>,
    view: android.view.View,
    extraPx: Int,
) {
    val ime = imeBottomState.value
    if (!view.isAttachedToWindow || !view.hasFocus()) return
    if (ime <= 0) return
    val visible = ViewCompat.getRootWindowInsets(view)
        ?.isVisible(WindowInsetsCompat.Type.ime())
        ?: false
    if (!visible) return
    val focused = Rect()
    view.getFocusedRect(focused)
    if (focused.isEmpty) return
    val viewHeight = view.height
    if (viewHeight <= 0) return
    // For example, a 2000px view, an 800px keyboard and 189px margin give 1011; a field whose
    // bottom is at 1100 is then scrolled.
    val safeBottom = viewHeight - ime - extraPx
    if (focused.bottom <= safeBottom) return
    // Grows the rect so the margin below the field is also brought on screen.
    focused.bottom += extraPx
    view.requestRectangleOnScreen(focused, true)
}

private fun viewImeBottom(view: android.view.View): Int =
    ViewCompat.getRootWindowInsets(view)
        ?.getInsets(WindowInsetsCompat.Type.ime())
        ?.bottom
        ?: 0

/**
 * Keeps a text field visible when the keyboard opens.
 */
fun Modifier.bringIntoViewWhenFocused(): Modifier = composed {
    val requester = remember { BringIntoViewRequester() }
    var focused by remember { mutableStateOf(false) }
    var fieldSize by remember { mutableStateOf(IntSize.Zero) }
    val density = LocalDensity.current
    val imeBottom = WindowInsets.ime.getBottom(density)
    val extraPx = with(density) { 72.dp.toPx() }

    LaunchedEffect(focused, imeBottom, fieldSize) {
        if (!focused) return@LaunchedEffect
        delay(40)
        val rect = androidx.compose.ui.geometry.Rect(
            left = 0f,
            top = 0f,
            right = fieldSize.width.toFloat().coerceAtLeast(1f),
            bottom = (fieldSize.height.toFloat().coerceAtLeast(1f) + extraPx),
        )
        requester.bringIntoView(rect)
        if (imeBottom <= 0) return@LaunchedEffect
        delay(160)
        requester.bringIntoView(rect)
    }

    bringIntoViewRequester(requester)
        .onFocusEvent { focused = it.isFocused }
        .onSizeChanged { fieldSize = it }
}
