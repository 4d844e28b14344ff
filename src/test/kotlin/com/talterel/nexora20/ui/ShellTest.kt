package com.talterel.nexora20.ui

import android.content.Context
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import com.talterel.nexora20.AppRule
import com.talterel.nexora20.Seed
import com.talterel.nexora20.activatePlanForTest
import com.talterel.nexora20.appRule
import com.talterel.nexora20.check
import com.talterel.nexora20.settle
import com.talterel.nexora20.shows
import com.talterel.nexora20.signIn
import com.talterel.nexora20.texts
import com.talterel.nexora20.ui.lock.AppLock
import com.talterel.nexora20.ui.plan.PlanUi
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The app's shell from its start: the login screen, each role's shell, the plan gate and the app lock. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ShellTest {
    @get:Rule
    val app = appRule()

    private fun AppRule.assertShows(vararg wanted: String) =
        wanted.forEach { assertTrue("$it in ${texts()}", shows(it)) }

    @Test
    fun theAppStartsAtTheLoginScreen() {
        app.settle(20_000)
        app.assertShows("Username", "Password", "Sign In")
    }

    @Test
    fun aBdUserSeesTheExecutiveShell() {
        app.signIn(Seed.BD, Seed.BD_PASSWORD)
        app.activatePlanForTest()
        app.assertShows("My Day", "Market Visit", "Order Desk", "To-Do", "Target vs Achievement", "Call List", "Ask Nexora")
    }

    @Test
    fun aBusinessUserSeesTheBusinessShell() {
        app.signIn(Seed.BUSINESS, Seed.BUSINESS_PASSWORD)
        runCatching { app.check("plan has ended") }   // the stand-in's unpaid answer comes before the plan is set active
        app.activatePlanForTest()
        app.check("Dashboard")
        app.assertShows("Dashboard", "Parties", "Sale Invoices")
        assertFalse(app.shows("Market Visit"))
    }

    @Test
    fun theOwnerChoosesTheAdminShell() {
        app.signIn(Seed.OWNER, Seed.OWNER_PASSWORD)
        app.activatePlanForTest()
        app.assertShows("Executive", "Business", "Admin")
        app.onNodeWithText("Admin").performClick()
        app.settle()
        app.assertShows("Team & access", "Plans & billing", "Plan & activation code")
    }

    @Test
    fun aDrawerEntryOpensItsPane() {
        app.signIn(Seed.BD, Seed.BD_PASSWORD)
        app.activatePlanForTest()
        app.onNodeWithContentDescription("Menu").performClick()
        app.settle(1_000)
        app.onNodeWithText("Call List").performClick()
        app.settle()
        app.assertShows("Call with Retailer (today)", "Batch uploads")
    }

    /** A plan that ended in an earlier session of this process still covers the next sign-in. */
    @Test
    fun thePlanGateCoversTheAppWhileThePlanIsExpired() {
        PlanUi.markExpired()
        app.signIn(Seed.BD, Seed.BD_PASSWORD)
        app.settle(6_000)
        app.assertShows("Your NEXORA plan has ended", "Activation code", "Log out")
        app.activatePlanForTest()
        assertFalse(app.shows("Your NEXORA plan has ended"))
    }

    /**
     * Stops the app for longer than the lock's away time, then brings it back. The host's wall
     * clock can't be moved, so the recorded stop is moved back by the away time instead.
     */
    private fun AppRule.awayAndBack() {
        activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        AppLock::class.java.getDeclaredField("lastStop").run {
            isAccessible = true
            setLong(null, getLong(null) - 61_000)
        }
        activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        settle(1_000)
    }

    @Test
    fun theAppLockAsksANonOwnerForThePin() {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        app.signIn(Seed.BD, Seed.BD_PASSWORD)
        app.activatePlanForTest()
        AppLock.set(ctx, "4821")
        app.awayAndBack()
        app.assertShows("NEXORA is locked", "Enter your app PIN")
        app.onNodeWithText("PIN").performTextInput("4821")
        app.onNodeWithText("Unlock").performClick()
        app.settle(1_000)
        assertFalse(app.shows("NEXORA is locked"))
        app.assertShows("Market Visit")
    }

    @Test
    fun theOwnerIsNotLocked() {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        app.signIn(Seed.OWNER, Seed.OWNER_PASSWORD)
        app.activatePlanForTest()
        AppLock.set(ctx, "4821")
        app.awayAndBack()
        assertTrue(AppLock.locked.value)
        assertFalse(app.shows("NEXORA is locked"))
        app.assertShows("Admin")
    }
}
