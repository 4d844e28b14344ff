package com.talterel.nexora20.jobs

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import com.talterel.nexora20.Seed
import com.talterel.nexora20.activatePlanForTest
import com.talterel.nexora20.appRule
import com.talterel.nexora20.settle
import com.talterel.nexora20.shows
import com.talterel.nexora20.signIn
import com.talterel.nexora20.texts
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The Business (HOP) jobs of issue 11, each from the app's start as the Business user runs it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1280dp-xhdpi")
class BusinessJobsTest {
    @get:Rule
    val app = appRule()

    private val tag = System.nanoTime().toString().takeLast(6)

    private fun start() {
        app.settle(20_000)
        if (!app.shows("Sign In")) {   // a session an earlier test of this JVM left signed in
            app.onNodeWithContentDescription("Menu").performClick()
            app.settle(1_000)
            app.onAllNodes(hasScrollAction()).fetchSemanticsNodes().indices.forEach { i ->
                runCatching { app.onAllNodes(hasScrollAction())[i].performScrollToNode(hasText("Sign out")) }
            }
            app.onAllNodes(hasText("Sign out") and hasClickAction()).onFirst().performClick()
            app.settle(1_000)
            app.onAllNodes(hasText("Sign out") and hasClickAction()).onLast().performClick()
        }
        app.signIn(Seed.BUSINESS, Seed.BUSINESS_PASSWORD)
        app.activatePlanForTest()
        app.settle(2_000)
    }

    /** Opens a page from the Business drawer, as a user taps it. */
    private fun open(label: String) {
        runCatching { app.onNodeWithContentDescription("Menu").performClick() }.onFailure { throw AssertionError(app.texts().toString(), it) }
        app.settle(1_000)
        drawer().performScrollToNode(hasText(label))
        app.onAllNodes(hasText(label) and hasClickAction()).onFirst().performClick()
        app.settle(2_000)
    }

    private fun drawer() =
        app.onNode(hasScrollToIndexAction() and hasAnyAncestor(SemanticsMatcher.keyIsDefined(SemanticsProperties.PaneTitle)))

    private fun type(field: String, value: String) {
        app.onNodeWithText(field).performTextReplacement(value)
    }

    private fun tap(text: String) {
        runCatching { app.waitUntil(10_000) { app.shows(text) } }
        runCatching { app.onAllNodesWithText(text, useUnmergedTree = true).onFirst().performClick() }
            .onFailure { throw AssertionError(app.texts().toString(), it) }
        app.settle(2_000)
    }

    private fun addParty(name: String) {
        open("Parties")
        tap("Add party")
        type("Party name", name)
        type("Mobile", "98$tag")
        tap("Save")
    }

    private fun check(text: String) {
        runCatching { app.waitUntil(10_000) { app.shows(text) } }
        assertTrue(app.texts().toString(), app.shows(text))
    }

    @Test
    fun dashboardShowsMyDayAndTheDrawerItsFigures() {
        start()
        check("My day")
        app.onNodeWithContentDescription("Menu").performClick()
        app.settle(2_000)
        drawer().performScrollToNode(hasText("Cash & Bank"))
        assertTrue(app.texts().toString(), app.texts().any { it.startsWith("₹") })
    }

    @Test
    fun aPartyIsAddedThroughItsForm() {
        start()
        addParty("Asha Traders $tag")
        check("Asha Traders $tag")
    }

    @Test
    fun anItemIsAddedWithItsPriceTaxAndOpeningStock() {
        start()
        open("Item Master")
        type("Item name", "Towel $tag")
        type("Sale price", "250")
        type("Opening stock", "10")
        tap("Add item")
        check("Towel $tag · ₹250 · GST 5% · stock 10")
    }
}
