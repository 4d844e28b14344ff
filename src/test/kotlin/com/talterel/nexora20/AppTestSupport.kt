package com.talterel.nexora20

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.core.content.FileProvider
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.talterel.nexora20.ui.lock.AppLock
import com.talterel.nexora20.data.api.RetrofitClient
import com.talterel.nexora20.data.model.NexoraShell
import com.talterel.nexora20.ui.plan.PlanStatus
import com.talterel.nexora20.ui.plan.PlanUi
import kotlinx.coroutines.runBlocking
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities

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
    runBlocking {
        NexoraAppGraph.tokenManager(ctx).clearTokens()
        // The owner's last shell outlives a sign-out; ADMIN is never reopened, so the owner is offered the chooser.
        NexoraAppGraph.tokenManager(ctx).saveLastActiveShell(NexoraShell.ADMIN.name)
    }
    // Online, as the phone is: else every Business write waits in the offline queue.
    val net = ctx.getSystemService(ConnectivityManager::class.java)!!
    shadowOf(net).setDefaultNetworkActive(true)
    shadowOf(net).setNetworkCapabilities(net.activeNetwork, ShadowNetworkCapabilities.newInstance()
        .also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
    // FileProvider keeps the folders of the first test that used it; each Robolectric test has its own data folder.
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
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
    // The remembered user ids can push the form below the fold: each field is scrolled to first.
    onNodeWithText("Username").performScrollTo().performTextReplacement(user)   // the login screen keeps the last user
    onNodeWithText("Password").performScrollTo().performTextInput(password)
    onNodeWithText("Sign In").performScrollTo().performClick()
    settle()
    checkGone("Sign In")   // a busy machine answers the sign-in late
}

/**
 * The stand-in answers every plan as expired, so the plan gate covers the app after sign-in. Tests
 * of what lies behind the gate set the plan active here, in test code alone.
 */
fun AppRule.activatePlanForTest() {
    PlanUi.setStatus(PlanStatus(status = "active", planActive = true))
    settle(1_000)
}

/*
 * Dialogs that hold text fields. Under Robolectric the text fields of a dialog window lay out again on every pass, so
 * Compose never reports idle while such a dialog is open and the test API's finders (which wait for idle) time out.
 * These read and act on the open dialogs' semantics directly and let the clock and the main looper run by hand.
 */
private fun composeRoots(v: View): List<RootForTest> = when (v) {
    is RootForTest -> listOf(v)
    is ViewGroup -> (0 until v.childCount).flatMap { composeRoots(v.getChildAt(it)) }
    else -> emptyList()
}

private fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }

private fun SemanticsNode.texts(): List<String> =
    (config.getOrNull(SemanticsProperties.Text).orEmpty() + listOfNotNull(config.getOrNull(SemanticsProperties.EditableText))).map { it.text }

/** Every node of the dialogs on screen (unmerged). */
fun dialogNodes(): List<SemanticsNode> = ShadowDialog.getShownDialogs().filter { it.isShowing }
    .flatMap { composeRoots(it.window!!.decorView) }.flatMap { it.semanticsOwner.unmergedRootSemanticsNode.all() }

fun dialogTexts(): List<String> = dialogNodes().flatMap { it.texts() }

/** Runs the clock and the main looper for [ms] without waiting for Compose to idle. */
fun AppRule.pump(ms: Long = 2_000) {
    val auto = mainClock.autoAdvance
    mainClock.autoAdvance = false
    repeat((ms / 250).toInt()) {
        mainClock.advanceTimeBy(250)
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(25)
    }
    mainClock.autoAdvance = auto
}

private fun dialogNodeWith(text: String, has: (SemanticsNode) -> Boolean): SemanticsNode {
    val label = dialogNodes().firstOrNull { n -> n.texts().any { it == text } }
        ?: dialogNodes().firstOrNull { n -> n.texts().any { text in it } }
        ?: error("'$text' not in dialog: " + dialogTexts())
    return generateSequence(label) { it.parent }.firstOrNull(has) ?: error("'$text' can't be acted on")
}

/** Taps the button (or other clickable) of the open dialog that shows [text]. */
fun AppRule.dialogTap(text: String, ms: Long = 2_000) {
    dialogNodeWith(text) { SemanticsActions.OnClick in it.config }.config[SemanticsActions.OnClick].action!!.invoke()
    pump(ms)
}

/** Types [value] into the text field of the open dialog labelled [label]. */
fun AppRule.dialogType(label: String, value: String) {
    dialogNodeWith(label) { SemanticsActions.SetText in it.config }.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
    pump(500)
}

/*
 * What the BD job tests do as the user: sign in as the stand-in's BD user, tap, type, tap beside a line, open a drawer
 * item. Nodes outside a scrolling column have nothing to scroll to, so each scroll is only tried.
 */
fun AppRule.signInAsBd() {
    signIn(Seed.BD, Seed.BD_PASSWORD)
    settle(8_000) // the plan check after sign-in answers (expired) before the gate is set active
    activatePlanForTest()
    settle(2_000)
}

fun AppRule.tap(text: String, substring: Boolean = false) {
    onAllNodes(hasText(text, substring) and hasClickAction()).onFirst().run { runCatching { performScrollTo() }; performClick() }
    settle()
}

fun AppRule.type(label: String, value: String) {
    onAllNodes(hasText(label) and hasSetTextAction()).onFirst().run { runCatching { performScrollTo() }; performTextClearance(); performTextInput(value) }
    settle(1_000)
}

/** Taps the first [button] on or below the line of [row] (positions unclipped: the button may lie below the fold). */
fun AppRule.tapBeside(button: String, row: String) {
    val line = onAllNodes(hasText(row, substring = true), useUnmergedTree = true).onFirst()
    runCatching { line.performScrollTo() }
    val y = line.fetchSemanticsNode().let { it.positionInRoot.y + it.size.height / 2 }
    val node = onAllNodes(hasText(button) and hasClickAction()).fetchSemanticsNodes().first { it.positionInRoot.y + it.size.height > y }
    onNode(SemanticsMatcher("#${node.id}") { it.id == node.id }).run { runCatching { performScrollTo() }; performClick() }
    settle()
}

fun AppRule.drawer(item: String) {
    onNode(hasContentDescription("Menu")).performClick()
    settle()
    tap(item)
    settle(2_000)
}

/** Asserts [text] shows, giving a late answer up to 15 s (the app's clock moving about twice as fast). */
fun AppRule.check(text: String) {
    val end = System.nanoTime() + 15_000_000_000
    while (!shows(text) && System.nanoTime() < end) { Thread.sleep(200); settle(500) }
    assertTrue("'$text' not in " + texts(), shows(text))
}

/** Asserts [text] no longer shows, giving a late answer up to 15 s. */
fun AppRule.checkGone(text: String) {
    val end = System.nanoTime() + 15_000_000_000
    while (shows(text) && System.nanoTime() < end) { Thread.sleep(200); settle(500) }
    assertFalse("'$text' still in " + texts(), shows(text))
}

/** Asserts a report summary's row: "• [label]" with [value] beside it. */
fun AppRule.checkRow(label: String, value: String) {
    check("• $label")
    val t = texts()
    assertTrue(t.toString(), t.getOrNull(t.indexOf("• $label") + 1) == value)
}

/*
 * The Business job tests: sign in from the login screen (signing out a session an earlier test of this JVM left) past
 * the plan gate, the owner picking [view] in the shell chooser; open a page from the Business drawer as a user taps it.
 */
fun AppRule.startBusiness(user: String = Seed.BUSINESS, password: String = Seed.BUSINESS_PASSWORD, view: String = "Business") {
    settle(20_000)
    if (!shows("Sign In")) {
        onNodeWithContentDescription("Menu").performClick()
        settle(1_000)
        onAllNodes(hasScrollAction()).fetchSemanticsNodes().indices.forEach { i ->
            runCatching { onAllNodes(hasScrollAction())[i].performScrollToNode(hasText("Sign out")) }
        }
        onAllNodes(hasText("Sign out") and hasClickAction()).onFirst().performClick()
        settle(1_000)
        onAllNodes(hasText("Sign out") and hasClickAction()).onLast().performClick()
    }
    signIn(user, password)
    // The stand-in's unpaid answer must be in before the test sets the plan active.
    runCatching { waitUntil(20_000) { shows("plan has ended") } }
    activatePlanForTest()
    settle(2_000)
    runCatching { waitUntil(15_000) { shows("Bills, stock, books and staff") || shows("Dashboard") } }
    if (shows("Bills, stock, books and staff")) tap(view)
}

fun AppRule.openPage(label: String) {
    if (shows("Your NEXORA plan has ended")) activatePlanForTest()   // a late plan answer of the sign-in
    if (shows("Bills, stock, books and staff")) tap("Business")   // the owner's shell chooser came late
    runCatching { onNodeWithContentDescription("Menu").performClick() }.onFailure { throw AssertionError(texts().toString(), it) }
    settle(1_000)
    onNode(hasScrollToIndexAction() and hasAnyAncestor(SemanticsMatcher.keyIsDefined(SemanticsProperties.PaneTitle)))
        .performScrollToNode(hasText(label))
    onAllNodes(hasText(label) and hasClickAction()).onFirst().performClick()
    settle(2_000)
}

/** The Business job tests' tap: waits for [text], then taps the first node showing it, scrolled to where it can be. */
fun AppRule.tapFirst(text: String, substring: Boolean = false) {
    runCatching { waitUntil(10_000) { shows(text) } }
    runCatching { onAllNodesWithText(text, substring = substring, useUnmergedTree = true).onFirst().also { n -> runCatching { n.performScrollTo() } }.performClick() }
        .onFailure { throw AssertionError(texts().toString(), it) }
    settle(2_000)
}

/** The Business job tests' typing: replaces the text of the last field labelled [field]. */
fun AppRule.typeLast(field: String, value: String) {
    runCatching { onAllNodesWithText(field).onLast().performTextReplacement(value) }
        .onFailure { throw AssertionError(texts().toString(), it) }
    settle(1_000)
}

/** Hands [file] back to the file picker the last tap opened, then lets the app run [ms] (none while a dialog with fields is open). */
fun AppRule.pickFile(file: java.io.File, ms: Long = 3_000) {
    val shadow = shadowOf(activity)
    shadow.receiveResult(shadow.nextStartedActivityForResult.intent, android.app.Activity.RESULT_OK,
        android.content.Intent().setData(android.net.Uri.fromFile(file)))
    settle(ms)
}

/** A call on the stand-in from outside the app (another person's phone): a [method] with [body], else a GET; gives the answer's body. */
fun stubCall(path: String, body: String? = null, token: String? = null, method: String = "POST"): String {
    val c = URL("${StubBackend.baseUrl}/api/v1/$path").openConnection() as HttpURLConnection
    token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
    if (body != null) {
        c.requestMethod = method
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        c.outputStream.use { it.write(body.toByteArray()) }
    }
    return c.inputStream.bufferedReader().readText()
}

/** Signs up a new owner on the stand-in, with a workspace of its own that no other test touches; gives its access token. */
fun newOwner(username: String, password: String, fullName: String): String = Regex("\"access_token\": ?\"([^\"]+)").find(stubCall("signup",
    """{"username":"$username","password":"$password","full_name":"$fullName","workspace_name":"Firm $username",
    "secret_question":"What was the name of your first pet?","secret_answer":"Rex"}"""))!!.groupValues[1]
