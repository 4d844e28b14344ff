package com.talterel.nexora20.ui.lock

import android.app.KeyguardManager
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.Build
import android.os.CancellationSignal
import androidx.compose.runtime.mutableStateOf
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.Executor

/**
 * Local app-lock PIN. The PIN is never stored in plain text — only a salted,
 * stretched SHA-256 hash is kept in [SharedPreferences].
 */
object AppLock {

    private const val PREFS = "nexora_app_lock"

    /** Shared lock state. */
    val locked = mutableStateOf(false)

    /** True right after a fresh sign-in, so the new session never shows the lock. */
    var freshSignIn = false

    // Unlocked once this session. It is NOT primed at process start, so after
    // the process is killed the lock always asks.
    private var unlockedOnce = false
    /**
     * Zero means no stop has been recorded in this process, so the next onStart locks when a PIN
     * or Private Zone applies.
     */
    private var lastStop = 0L
    /** Private Zone toggle — while on, the app locks even without a PIN set. */
    var required = false
    /**
     * This applies when only a PIN is set; Private Zone uses the longer REQUIRED_AWAY_MS instead.
     */
    private const val AWAY_MS = 60 * 1000L // 1 minute
    /** While Private Zone is on: locked after this long away, but NOT instantly. */
    private const val REQUIRED_AWAY_MS = 15 * 60 * 1000L // 15 minutes

    /** Call right after a successful sign-in. */
    fun markSignedIn() { freshSignIn = true; unlockedOnce = true; locked.value = false }

    /**
     * Device has a screen lock (PIN / pattern / password / fingerprint / face)
     * we can authenticate against. No biometric-sensor check is made.
     */
    fun deviceSecure(ctx: Context): Boolean {
        // If the keyguard service is absent, the device counts as not secure.
        val km = ctx.getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager
        return km != null && km.isDeviceSecure
    }

    /**
     * The SYSTEM unlock prompt (API 29+) using the user's real device
     * credentials. Any device whose keyguard passes [deviceSecure] works.
     */
    fun systemUnlock(ctx: Context): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && deviceSecure(ctx)

    /**
     * The system unlock prompt. API 29 allows the device credential;
     * API 30+ BIOMETRIC_WEAK|DEVICE_CREDENTIAL.
     */
    fun askDevice(ctx: Context, onOk: () -> Unit, onFail: (String) -> Unit = {}) {
        // Below API 29 this returns without calling either onOk or onFail.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return
        // Callbacks run on the main thread, so onOk may change Compose state directly.
        val exec: Executor = ctx.mainExecutor
        val b = BiometricPrompt.Builder(ctx)
            .setTitle("Unlock NEXORA")
            .setSubtitle("Fingerprint, face or your phone's screen lock")
        // setAllowedAuthenticators exists only from API 30, so API 29 uses
        // setDeviceCredentialAllowed instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            b.setAllowedAuthenticators(
                BiometricManager.Authenticators.BIOMETRIC_WEAK or
                    BiometricManager.Authenticators.DEVICE_CREDENTIAL
            )
        } else {
            b.setDeviceCredentialAllowed(true)
        }
        b.build().authenticate(
            CancellationSignal(), exec,
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) = onOk()
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence?) {
                    // Cancels by the user or the system stay silent; only other errors reach
                    // onFail.
                    if (errorCode != BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED &&
                        errorCode != BiometricPrompt.BIOMETRIC_ERROR_CANCELED) {
                        onFail(errString?.toString() ?: "Unlock not available")
                    }
                }
            }
        )
    }

    /**
     * Setting unlockedOnce stops onRequired from locking this same session again.
     */
    fun unlock() { locked.value = false; unlockedOnce = true }

    /**
     * Private Zone lock policy. When [on], the app locks on return from
     * background even though no App Lock PIN is set.
     *
     * While turning it OFF: if the app is currently locked with no PIN to show,
     * unlock immediately.
     */
    internal fun onRequired(ctx: Context, on: Boolean) {
        required = on
        // Never lock the session you just signed into or already unlocked.
        if (on && !freshSignIn && !unlockedOnce) locked.value = true
        // With a PIN set, the lock stays, because the PIN pad can still open it.
        if (!on && locked.value && !isSet(ctx)) locked.value = false
    }

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun hash(pin: String, salt: String): String {
        // Salt comes first with a colon, e.g. salt "a1…" and PIN "1234" give "a1…:1234", as UTF-8
        // bytes.
        val input = "$salt:$pin".toByteArray()
        var b = input
        val d = MessageDigest.getInstance("SHA-256")
        // Stretch so a short numeric PIN is not trivially brute-forced.
        repeat(20_000) { b = d.digest(b) }
        // A 32-byte digest becomes 64 lowercase hex characters.
        return b.joinToString("") { "%02x".format(it) }
    }

    fun isSet(ctx: Context): Boolean = prefs(ctx).getString("hash", null) != null

    fun set(ctx: Context, pin: String) {
        // Other lengths or non-digit characters throw IllegalArgumentException, and nothing is
        // stored.
        require(pin.length in 4..6 && pin.all { it.isDigit() }) { "PIN must be 4 to 6 digits" }
        // A fresh 16-byte salt (32 hex characters) makes the same PIN hash differently on each
        // set.
        val saltBytes = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val salt = saltBytes.joinToString("") { "%02x".format(it) }
        // Salt and hash are written in one edit so they stay paired; apply writes asynchronously.
        prefs(ctx).edit()
            .putString("salt", salt)
            .putString("hash", hash(pin, salt))
            .apply()
    }

    fun verify(ctx: Context, pin: String): Boolean {
        val p = prefs(ctx)
        // With no salt stored, meaning no PIN set, any PIN verifies as true.
        val salt = p.getString("salt", null) ?: return true
        // A missing hash compares as an empty string and yields false.
        return MessageDigest.isEqual(
            hash(pin, salt).toByteArray(),
            p.getString("hash", "")!!.toByteArray()
        )
    }

    // ---- Fingerprint convenience option (off by default) ----

    fun fingerprintOn(ctx: Context): Boolean =
        prefs(ctx).getBoolean("fingerprint", false) && fingerprintReady(ctx)

    fun setFingerprint(ctx: Context, on: Boolean) {
        prefs(ctx).edit().putBoolean("fingerprint", on).apply()
    }

    /** Whether this device can currently do biometric auth (API-30-safe). */
    fun fingerprintReady(ctx: Context): Boolean {
        // Below API 28 there is no BiometricPrompt, so fingerprint is never offered.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return false
        // API 30+ accepts only BIOMETRIC_STRONG here, unlike askDevice's BIOMETRIC_WEAK.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val bm = ctx.getSystemService(android.hardware.biometrics.BiometricManager::class.java)
                ?: return false
            return bm.canAuthenticate(
                android.hardware.biometrics.BiometricManager.Authenticators.BIOMETRIC_STRONG
            ) == android.hardware.biometrics.BiometricManager.BIOMETRIC_SUCCESS
        }
        // API 28 / 29
        return if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
            val bm = ctx.getSystemService(android.hardware.biometrics.BiometricManager::class.java)
                ?: return false
            bm.canAuthenticate() == android.hardware.biometrics.BiometricManager.BIOMETRIC_SUCCESS
        } else {
            // On API 28 this checks only for sensor hardware, not for enrolled fingerprints.
            ctx.packageManager.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT)
        }
    }

    /** System fingerprint prompt. PIN remains the fallback on the lock screen. */
    fun askFingerprint(ctx: Context, title: String, onOk: () -> Unit, onFail: (String) -> Unit = {}) {
        // Below API 28 this returns without calling either callback.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return
        val exec: Executor = ctx.mainExecutor
        val prompt = BiometricPrompt.Builder(ctx)
            .setTitle(title)
            .setSubtitle("Touch the fingerprint sensor")
            .setNegativeButton("Use PIN", exec) { _, _ -> }
            .build()
        prompt.authenticate(
            CancellationSignal(), exec,
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) = onOk()
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence?) {
                    // Negative-button cancel should quietly fall back to the PIN pad, not alarm.
                    if (errorCode == BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED ||
                        errorCode == BiometricPrompt.BIOMETRIC_ERROR_CANCELED) return
                    onFail(errString?.toString() ?: "Fingerprint not available")
                }
            }
        )
    }

    /**
     * This wipes salt, hash and the fingerprint flag, so isSet and fingerprintOn become false.
     */
    fun clear(ctx: Context) {
        prefs(ctx).edit().clear().apply()
        locked.value = false
    }

    /**
     * freshSignIn lasts only until the first stop after sign-in.
     */
    internal fun onStop() { lastStop = System.currentTimeMillis(); freshSignIn = false }

    /**
     * Resets the away timer to now, so the next start is not treated as a long
     * absence — e.g. when handing off to an external app.
     */
    fun skipNextLock() { lastStop = System.currentTimeMillis() }
    /**
     * This only ever sets the lock; unlock, clear and onRequired are what clear it.
     */
    internal fun onStart(ctx: Context) {
        val away = if (required) REQUIRED_AWAY_MS else AWAY_MS
        // Example: with a PIN set, 90 s away is more than 60 s, so it locks; with Private Zone on,
        // 90 s is under 15 min, so it does not.
        if ((isSet(ctx) || required) && !freshSignIn &&
            (lastStop == 0L || System.currentTimeMillis() - lastStop > away)
        ) locked.value = true
    }
}
