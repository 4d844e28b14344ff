package com.talterel.nexora20.jobs

import android.content.Context
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import com.talterel.nexora20.NexoraAppGraph
import com.talterel.nexora20.Seed
import com.talterel.nexora20.data.local.TokenManager
import com.talterel.nexora20.StubBackend
import com.talterel.nexora20.activatePlanForTest
import com.talterel.nexora20.dialogNodes
import com.talterel.nexora20.dialogTexts
import com.talterel.nexora20.dialogType
import com.talterel.nexora20.pump
import com.talterel.nexora20.appRule
import com.talterel.nexora20.settle
import com.talterel.nexora20.shows
import com.talterel.nexora20.signIn
import com.talterel.nexora20.texts
import com.talterel.nexora20.ui.viewmodels.AuthViewModel
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The account jobs (issue 9), each from the app's start against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AccountJobsTest {
    @get:Rule
    val app = appRule()

    private val tokens get() = NexoraAppGraph.tokenManager(app.activity)

    /** What a test signed in and set stays out of the next test's start. */
    @After
    fun reset() = runBlocking {
        tokens.clearTokens()
        tokens.saveInterfaceLanguage("en")
        tokens.saveHelpLanguage("en")
        tokens.saveTheme("sapphire_glass")
        tokens.saveBootVolumePercent(TokenManager.DEFAULT_BOOT_VOLUME_PERCENT)
        tokens.saveBdDrawerOrder(TokenManager.DEFAULT_BD_DRAWER_ORDER)
    }

    private fun vm() = ViewModelProvider(app.activity)[AuthViewModel::class.java]
    private fun fail(e: Throwable): Nothing = throw AssertionError(app.texts().toString(), e)
    private fun tap(text: String) = app.onNodeWithText(text).let { n ->
        runCatching { n.performScrollTo() } // nodes outside a scrolling column have nothing to scroll
        runCatching { n.performClick() }.onFailure(::fail)
        app.settle()
    }
    private fun type(label: String, value: String) = app.onNodeWithText(label).let { n ->
        runCatching { n.performScrollTo() }
        runCatching { n.performTextReplacement(value) }.onFailure(::fail)
    }

    /** Opens a dialog that holds text fields (Compose stays busy while it is open: TESTING.md, DIALOGS). */
    private fun open(text: String) {
        app.onNodeWithText(text).performClick()
        app.pump()
    }

    /** Taps what the open dialog shows as [text]: the nearest clickable node that holds it. */
    private fun tapIn(text: String) {
        val node = dialogNodes().filter { n ->
            (n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }).any { it == text }
        }.firstNotNullOfOrNull { n -> generateSequence(n) { it.parent }.firstOrNull { SemanticsActions.OnClick in it.config } }
            ?: error("'$text' not in dialog: " + dialogTexts())
        node.config[SemanticsActions.OnClick].action!!.invoke()
        app.pump()
    }

    private fun dialogShows(text: String) = dialogTexts().any { text in it }

    /** Lets the clock and the network run until the open dialog shows [text] (or stops showing it). */
    private fun awaitIn(text: String, shown: Boolean = true): Boolean {
        repeat(40) { if (dialogShows(text) == shown) return true; app.pump(500); Thread.sleep(50) }
        return false
    }

    /** Lets the plan gate read the new session's plan (unpaid), then sets it active in test code. */
    private fun pastThePlanGate() {
        app.settle(6_000)
        app.activatePlanForTest()
    }

    /** The last code the stand-in "emailed" to [to], read from its log as a user reads their mail. */
    private fun mailedCode(to: String) =
        File("target/stub-backend.log").readLines().last { "EMAIL to $to:" in it }.substringAfterLast(' ')

    private fun call(method: String, path: String, body: String? = null, token: String? = null): Pair<Int, String> {
        val c = URL(StubBackend.baseUrl + "/api/v1/" + path).openConnection() as HttpURLConnection
        c.requestMethod = method
        c.setRequestProperty("Content-Type", "application/json")
        token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
        body?.let { c.doOutput = true; c.outputStream.use { o -> o.write(it.toByteArray()) } }
        return c.responseCode to (if (c.responseCode < 400) c.inputStream else c.errorStream).bufferedReader().readText()
    }

    /** A fresh owner account (password First#2024, email <name>@mail.example), made on the stand-in. */
    private fun newAccount(question: Boolean = true): String {
        val name = "acct" + System.nanoTime() % 100_000_000
        call("POST", "signup/send-code", """{"email":"$name@mail.example"}""")
        val secret = if (question) ""","security_question":"In which city were you born?","security_answer":"Pune"""" else ""
        call("POST", "signup", """{"username":"$name","password":"First#2024","company_name":"$name Co","business_category":"sales_executive",""" +
            """"email":"$name@mail.example","email_verification_code":"${mailedCode("$name@mail.example")}"$secret}""")
        return name
    }

    /** Signs in as a new field-sales owner: the Executive shell opens, past the plan gate. */
    private fun openExecutiveShell(name: String) {
        app.signIn(name, "First#2024")
        pastThePlanGate()
        if (app.shows("Choose how to open")) tap("Executive")  // an owner picks the shell once; the app keeps it
    }

    private fun openSettings(section: String) {
        runCatching { app.onNodeWithContentDescription("Menu").performClick() }.onFailure(::fail)
        app.settle(1_000)
        tap("Settings")
        tap(section)
    }

    /** The app started again: a new activity and a new AuthViewModel reading what was saved. */
    private fun restart() {
        app.activity.viewModelStore.clear()
        app.activityRule.scenario.recreate()
        app.settle()
        app.activatePlanForTest()
    }

    private fun canSignIn(name: String, password: String) =
        call("POST", "auth/login", """{"username":"$name","password":"$password"}""").first == 200

    @Test
    fun signInSavesTheSessionOpensTheShellAndRemembersTheUserId() {
        app.settle(20_000)
        type("Username", Seed.BD)
        app.onNodeWithText("Password").performTextReplacement("")
        app.onNodeWithText("Sign In").assertIsNotEnabled()
        type("Password", "Wrong#2024")
        tap("Sign In")
        assertTrue(app.texts().toString(), app.shows("Invalid username or password"))
        assertNull(tokens.peekAccessToken())
        type("Password", Seed.BD_PASSWORD)
        tap("Sign In")
        assertEquals(Seed.BD, runBlocking { tokens.userSession.first() }?.username)
        assertTrue(runBlocking { tokens.refreshToken.first() }.orEmpty().isNotBlank())
        pastThePlanGate()
        assertTrue(app.texts().toString(), app.shows("My Day"))

        app.onNodeWithContentDescription("Menu").performClick()
        app.settle(1_000)
        tap("Sign out")
        app.onAllNodes(hasText("Sign out") and hasClickAction()).onLast().performClick()
        app.settle()
        assertTrue(app.texts().toString(), app.shows("Welcome back"))
        assertNull(tokens.peekAccessToken())
        app.onNodeWithContentDescription("Forget ${Seed.BD}").performClick()
        app.settle()
        assertTrue(app.onAllNodesWithContentDescription("Forget ${Seed.BD}").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun signUpWithAnEmailCodeMakesAnAccountThatSignsIn() {
        val name = "new" + System.nanoTime() % 100_000_000
        app.settle(20_000)
        tap("Request Access")
        tap("Field sales")
        type("Company / workspace name", "$name Traders")
        type("Your full name", "Nia New")
        type("User ID (at least 3 characters)", name)
        type("Password", "Start#2024")
        type("Email (optional)", "$name@mail.example")
        tap("Send code")
        type("Email code", mailedCode("$name@mail.example"))
        tap("Create account")
        assertEquals(name, runBlocking { tokens.userSession.first() }?.username)
        app.activatePlanForTest()
        assertTrue(app.texts().toString(), app.shows("Executive"))

        vm().logout()
        app.settle()
        type("Username", name)
        type("Password", "Start#2024")
        tap("Sign In")
        assertEquals(name, runBlocking { tokens.userSession.first() }?.username)
    }

    @Test
    fun aForgottenPasswordIsResetByTheSecretAnswerAndByTheEmailCode() {
        val name = newAccount()
        app.settle(20_000)
        open("Forgot password?")
        app.dialogType("Username", name)
        app.pump()
        assertTrue(dialogTexts().toString(), awaitIn("Question: In which city were you born?"))
        app.dialogType("Answer", "pune")
        app.dialogType("New password (min 8 chars)", "Second#2024")
        app.dialogType("Re-enter new password", "Second#2024")
        tapIn("Reset Password")
        assertTrue(dialogTexts().toString(), awaitIn("Your password has been reset"))
        tapIn("OK")
        assertTrue(canSignIn(name, "Second#2024"))
        assertFalse(canSignIn(name, "First#2024"))

        open("Forgot password?")
        app.dialogType("Username", name)
        tapIn("Email code")
        tapIn("Send code to email")
        assertTrue(dialogTexts().toString(), awaitIn("Check your inbox for a 6-digit code."))
        app.dialogType("6-digit code", mailedCode("$name@mail.example"))
        app.dialogType("New password (min 8 chars)", "Third#2024")
        app.dialogType("Re-enter new password", "Third#2024")
        tapIn("Reset Password")
        assertTrue(dialogTexts().toString(), awaitIn("Your password has been reset"))
        tapIn("OK")
        app.settle()
        type("Username", name)
        type("Password", "Second#2024")
        tap("Sign In")
        assertTrue(app.shows("Invalid username or password"))
        type("Password", "Third#2024")
        tap("Sign In")
        assertEquals(name, runBlocking { tokens.userSession.first() }?.username)
    }

    @Test
    fun aForgottenUserIdIsEmailedOrShownAfterTheSecretAnswer() {
        val name = newAccount()
        app.settle(20_000)
        open("Forgot user ID?")
        app.dialogType("Email / Mobile", "$name@mail.example")
        tapIn("Email my user ID")
        assertTrue(dialogTexts().toString(), awaitIn("its user ID was sent to ac***@mail.example"))
        assertTrue(File("target/stub-backend.log").readText().contains("EMAIL to $name@mail.example: your NEXORA user ID is $name"))
        tapIn("Use secret question")
        assertTrue(dialogTexts().toString(), awaitIn("In which city were you born?"))
        app.dialogType("Your answer", "Pune")
        tapIn("Find my user ID")
        assertTrue(dialogTexts().toString(), awaitIn("Your user ID is") && name in dialogTexts())
        tapIn("Sign in")
        app.settle()
        assertEquals(name, app.onNode(hasText("Username") and hasSetTextAction()).fetchSemanticsNode()
            .config[SemanticsProperties.EditableText].text)
    }

    @Test
    fun theRecoveryNudgeSnoozesOnNotNowAndSavesTheSecretQuestion() {
        val name = newAccount(question = false)
        val title = "Add a way back into your GARUDA ACCOUNT"
        app.signIn(name, "First#2024")  // the nudge comes 8 s after the token; the plan gate may stay
        app.pump(12_000)
        assertTrue(dialogTexts().toString(), awaitIn(title))
        tapIn("Not now")
        assertTrue(dialogTexts().toString(), awaitIn(title, shown = false))
        app.activityRule.scenario.recreate()
        app.pump(15_000)
        assertFalse(dialogTexts().toString(), dialogShows(title))

        app.activity.getSharedPreferences("nexora_recovery_setup", Context.MODE_PRIVATE).edit().clear().commit()
        app.activityRule.scenario.recreate()
        app.pump(15_000)
        assertTrue(dialogTexts().toString(), awaitIn(title))
        app.dialogType("Recovery word", "Nagpur")
        tapIn("Save")
        assertTrue(dialogTexts().toString(), awaitIn(title, shown = false))
        val (_, answer) = call("POST", "auth/forgot-user-id", """{"login":"$name","secret_answer":"nagpur"}""")
        assertTrue(answer, answer.contains("\"username\": \"$name\""))
    }

    @Test
    fun theProfileIsEditedOtherDevicesSignedOutAndTheAccountDeleted() {
        val name = newAccount()
        openExecutiveShell(name)
        val other = call("POST", "auth/login", """{"username":"$name","password":"First#2024"}""").second
            .substringAfter("\"access_token\": \"").substringBefore('"')
        openSettings("My profile")
        type("Full name", "Ravi Renamed")
        type("Email (leads + webhooks)", "$name@new.example")
        tap("Save my profile")
        assertTrue(app.texts().toString(), app.shows("Saved"))
        val profile = call("GET", "me/profile", token = tokens.peekAccessToken()).second
        assertTrue(profile, profile.contains("\"full_name\": \"Ravi Renamed\"") && profile.contains("\"email\": \"$name@new.example\""))

        tap("Sign out other devices")
        assertTrue(app.texts().toString(), app.shows("Done — other devices are signed out."))
        assertEquals(401, call("GET", "me/profile", token = other).first)
        assertEquals(200, call("GET", "me/profile", token = tokens.peekAccessToken()).first)
        assertEquals(200, call("POST", "auth/refresh", """{"refresh_token":"${tokens.peekRefreshToken()}"}""").first)
        pastThePlanGate()  // this device's new token: the gate reads the plan again

        type("Password to confirm", "Wrong#2024")
        tap("Delete my account for good")
        assertTrue(app.texts().toString(), app.shows("Password is incorrect"))
        type("Password to confirm", "First#2024")
        tap("Delete my account for good")
        assertTrue(app.texts().toString(), app.shows("Welcome back"))
        assertFalse(canSignIn(name, "First#2024"))
    }

    @Test
    fun theBusinessProfilesEmailIsVerifiedByTheMailedCode() {
        val name = newAccount()
        app.signIn(name, "First#2024")
        pastThePlanGate()
        tap("Business")
        runCatching { app.onNodeWithContentDescription("Menu").performClick() }.onFailure(::fail)
        app.settle(1_000)
        app.onNode(hasScrollToIndexAction() and hasAnyAncestor(SemanticsMatcher.keyIsDefined(SemanticsProperties.PaneTitle)))
            .performScrollToNode(hasText("My profile"))
        tap("My profile")
        type("Email (leads + webhooks)", "$name@work.example")
        tap("Save my profile")
        assertTrue(app.texts().toString(), app.shows("Not verified"))

        open("Verify email →")
        tapIn("Email me a code")
        assertTrue(dialogTexts().toString(), awaitIn("Code sent"))
        app.dialogType("Emailed code (6 digits)", mailedCode("$name@work.example"))
        tapIn("Confirm code")
        assertTrue(dialogTexts().toString(), awaitIn("Verify email", shown = false))
        app.settle()
        assertTrue(app.texts().toString(), app.shows("✓ Verified"))
        assertTrue(call("GET", "me/profile", token = tokens.peekAccessToken()).second.contains("\"email_verified\": true"))
    }

    @Test
    fun settingsSurviveARestart() {
        val name = newAccount()
        openExecutiveShell(name)
        openSettings("App customization")
        tap("Emerald")
        app.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performScrollTo()
            .performSemanticsAction(SemanticsActions.SetProgress) { it(60f) }
        app.onAllNodesWithContentDescription("Move down").onFirst().performScrollTo().performClick()
        app.settle()
        openSettings("Language")
        tap("हिन्दी")
        assertTrue(app.texts().toString(), app.shows("ऑर्डर डेस्क"))
        val order = TokenManager.DEFAULT_BD_DRAWER_ORDER.toMutableList().apply { add(1, removeAt(0)) }

        restart()
        assertTrue(app.texts().toString(), app.shows("ऑर्डर डेस्क"))
        assertEquals("emerald_glass", vm().currentTheme.value)
        assertEquals("hi", vm().helpLanguage.value)
        assertEquals(60, vm().bootVolumePercent.value)
        assertEquals(order, vm().bdDrawerOrder.value)
        assertTrue(call("GET", "me/ui-theme", token = tokens.peekAccessToken()).second.contains("emerald_glass"))
    }
}
