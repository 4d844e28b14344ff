package com.talterel.nexora20

import android.content.Context
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.talterel.nexora20.ui.lock.AppLock
import com.talterel.nexora20.data.api.RetrofitClient
import com.talterel.nexora20.ui.plan.PlanStatus
import com.talterel.nexora20.ui.plan.PlanUi
import kotlinx.coroutines.runBlocking

/** The stand-in's seeded users (stubs/backend/users.json). */
object Seed {
    const val OWNER = "owner.demo"
    const val OWNER_PASSWORD = "Owner#2024"
    const val BD = "bd.demo"
    const val BD_PASSWORD = "Field#2024"
    const val BUSINESS = "biz.demo"
    const val BUSINESS_PASSWORD = "Books#2024"
}

typealias AppRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/**
 * MainActivity as the device starts it, against the backend stand-in. The app's process-wide state
 * (the token store, the plan state, the lock) outlives a test here, so each test starts it afresh.
 */
fun appRule(): AppRule = prepareHost().let {
    val ctx = ApplicationProvider.getApplicationContext<Context>()
    runBlocking { NexoraAppGraph.tokenManager(ctx).clearTokens() }
    // A fresh process builds its HTTP clients on the base URL in force now.
    RetrofitClient.configure(NexoraAppGraph.tokenManager(ctx))
    PlanUi.reset()
    AppLock.clear(ctx)
    createAndroidComposeRule<MainActivity>()
}

/** Lets the clock run (the boot splash, network answers, animations) and waits for the app. */
fun AppRule.settle(ms: Long = 3_000) {
    repeat((ms / 500).toInt()) {
        mainClock.advanceTimeBy(500)
        Thread.sleep(50)
        waitForIdle()
    }
}

/** Every text on screen, for asserting what a page shows. */
fun AppRule.texts(): List<String> =
    onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
        .fetchSemanticsNodes()
        .flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }

fun AppRule.shows(text: String): Boolean = texts().any { text in it }

/** Signs in through the login screen, as a user types and taps. */
fun AppRule.signIn(user: String, password: String) {
    settle(20_000)
    onNodeWithText("Username").performTextReplacement(user)   // the login screen keeps the last user
    onNodeWithText("Password").performTextInput(password)
    onNodeWithText("Sign In").performClick()
    settle()
}

/**
 * The stand-in answers every plan as expired, so the plan gate covers the app after sign-in. Tests
 * of what lies behind the gate set the plan active here, in test code alone.
 */
fun AppRule.activatePlanForTest() {
    PlanUi.setStatus(PlanStatus(status = "active", planActive = true))
    settle(1_000)
}
