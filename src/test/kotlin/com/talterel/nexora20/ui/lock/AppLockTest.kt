package com.talterel.nexora20.ui.lock

import android.content.ComponentName
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The app lock: its PIN, when it locks again, and the gate MainActivity draws over the app. */
@RunWith(RobolectricTestRunner::class)
class AppLockTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @get:Rule
    val compose = run {
        // The gate's host activity, which a device gets from the compose test manifest.
        shadowOf(ctx.packageManager).addActivityIfNotPresent(ComponentName(ctx, ComponentActivity::class.java))
        // The lock is process-wide: each test starts signed in before any stop, with no PIN.
        AppLock.clear(ctx)
        AppLock.required = false
        AppLock.freshSignIn = false
        AppLock.markSignedIn()
        AppLock.onStop()
        createComposeRule()
    }

    /** As if the app had been in the background for [ms]. */
    private fun awayFor(ms: Long) {
        AppLock.onStop()
        AppLock::class.java.getDeclaredField("lastStop").apply { isAccessible = true }
            .setLong(AppLock, System.currentTimeMillis() - ms)
    }

    @Test
    fun aPinIsKeptHashedAndOnlyThatPinVerifies() {
        assertFalse(AppLock.isSet(ctx))
        assertTrue(runCatching { AppLock.set(ctx, "12a4") }.isFailure)
        assertTrue(runCatching { AppLock.set(ctx, "123") }.isFailure)
        assertFalse(AppLock.isSet(ctx))

        AppLock.set(ctx, "2468")
        assertTrue(AppLock.isSet(ctx))
        val stored = ctx.getSharedPreferences("nexora_app_lock", Context.MODE_PRIVATE).all.values
        assertFalse(stored.toString(), stored.any { "2468" in it.toString() })
        assertTrue(AppLock.verify(ctx, "2468"))
        assertFalse(AppLock.verify(ctx, "2469"))

        AppLock.clear(ctx)
        assertFalse(AppLock.isSet(ctx))
    }

    @Test
    fun itLocksAgainOnlyAfterTheAwayTime() {
        // No PIN and no Private Zone: never locks.
        awayFor(10 * 60_000L)
        AppLock.onStart(ctx)
        assertFalse(AppLock.locked.value)

        AppLock.set(ctx, "2468")
        awayFor(30_000L)
        AppLock.onStart(ctx)
        assertFalse(AppLock.locked.value)
        awayFor(61_000L)
        AppLock.onStart(ctx)
        assertTrue(AppLock.locked.value)
        AppLock.unlock()

        // Private Zone waits 15 minutes, PIN or not.
        AppLock.required = true
        awayFor(5 * 60_000L)
        AppLock.onStart(ctx)
        assertFalse(AppLock.locked.value)
        awayFor(16 * 60_000L)
        AppLock.onStart(ctx)
        assertTrue(AppLock.locked.value)

        // A fresh sign-in never shows the lock, until its first stop.
        AppLock.markSignedIn()
        AppLock.onStart(ctx)
        assertFalse(AppLock.locked.value)
    }

    @Test
    fun theGateAsksForThePinAndLeavesTheOwnerOut() {
        AppLock.set(ctx, "2468")
        awayFor(2 * 60_000L)
        compose.setContent { AppLockGate(onForceLogout = {}, active = true) }
        compose.waitForIdle()
        assertTrue(AppLock.locked.value)
        compose.onNodeWithText("NEXORA is locked").assertExists()
        compose.onNodeWithText("Unlock").assertIsNotEnabled()

        compose.onNodeWithText("PIN").performTextInput("1357")
        compose.onNodeWithText("Unlock").performClick()
        compose.onNodeWithText("Wrong PIN").assertExists()
        assertTrue(AppLock.locked.value)

        compose.onNodeWithText("PIN").performTextInput("2468")
        compose.onNodeWithText("Unlock").performClick()
        compose.waitForIdle()
        assertFalse(AppLock.locked.value)
        compose.onNodeWithText("NEXORA is locked").assertDoesNotExist()
    }

    @Test
    fun theWorkspaceOwnerIsNeverShownTheLock() {
        AppLock.set(ctx, "2468")
        awayFor(2 * 60_000L)
        compose.setContent { AppLockGate(onForceLogout = {}, active = false) }
        compose.waitForIdle()
        assertTrue(AppLock.locked.value)
        compose.onNodeWithText("NEXORA is locked").assertDoesNotExist()
    }
}
