package com.talterel.nexora20.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.google.gson.Gson
import com.talterel.nexora20.data.api.HopOfflineCache
import com.talterel.nexora20.data.model.MarketVisitFormDraft
import com.talterel.nexora20.data.model.UserSession
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/** The one preferences file behind every [TokenManager]; the delegate keeps it a process-wide singleton. */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "nexora_prefs")

class TokenManager(private val context: Context) {
    companion object {
        internal val ACCESS_TOKEN_KEY = stringPreferencesKey("access_token")
        internal val REFRESH_TOKEN_KEY = stringPreferencesKey("refresh_token")
        internal val WORKSPACE_ID_KEY = stringPreferencesKey("workspace_id")
        internal val USER_ID_KEY = stringPreferencesKey("user_id")
        internal val USERNAME_KEY = stringPreferencesKey("username")
        internal val FULL_NAME_KEY = stringPreferencesKey("full_name")
        internal val EMAIL_KEY = stringPreferencesKey("email")
        internal val PHONE_KEY = stringPreferencesKey("phone")
        internal val ROLE_KEY = stringPreferencesKey("role")
        internal val IS_WORKSPACE_OWNER_KEY = booleanPreferencesKey("is_workspace_owner")
        internal val THEME_KEY = stringPreferencesKey("app_theme")
        internal val BOOT_VOLUME_PERCENT_KEY = intPreferencesKey("boot_volume_percent")
        private val REMEMBERED_USERNAMES_KEY = stringPreferencesKey("remembered_usernames")
        internal val MARKET_VISIT_DRAFT_KEY = stringPreferencesKey("market_visit_form_draft_v1")
        /** Swipe drawer tab order (comma-separated keys). */
        internal val BD_DRAWER_ORDER_KEY = stringPreferencesKey("bd_drawer_order_v1")
        /** Vertical position of the shell edge handle (0f–1f). */
        internal val QUICK_HANDLE_Y_FRACTION_KEY = floatPreferencesKey("quick_handle_y_fraction_v1")
        /** True once reminder setup has been completed (any outcome). */
        internal val REMINDER_SETUP_DONE_KEY = booleanPreferencesKey("reminder_setup_done_v1")
        /** Preferred language for in-app help. */
        internal val HELP_LANGUAGE_KEY = stringPreferencesKey("help_language_v1")
        /** App interface language code. */
        internal val INTERFACE_LANGUAGE_KEY = stringPreferencesKey("interface_language_v1")
        /** User-added grievance modes. */
        internal val GRIEVANCE_CUSTOM_MODES_KEY = stringPreferencesKey("grievance_custom_modes_v1")
        /** Last team shell opened. */
        internal val LAST_ACTIVE_SHELL_KEY = stringPreferencesKey("last_active_shell_v1")
        const val DEFAULT_BOOT_VOLUME_PERCENT = 35
        const val DEFAULT_QUICK_HANDLE_Y_FRACTION = 0.5f
        private const val MAX_REMEMBERED = 8
        /**
         * Record separator control character, so a mode containing commas or spaces survives the
         * round trip.
         */
        private const val GRIEVANCE_MODE_SEP = "\u001e"

        internal val gson = Gson()

        /** Canonical drawer tab order for the BD team shell. */
        val DEFAULT_BD_DRAWER_ORDER = listOf(
            "target", "party", "distributor_zone", "payment_collection",
            "articles", "catalogues", "pjp", "call_list"
        )
    }

    /**
     * SupervisorJob keeps one failed background write from cancelling the other launches in this
     * scope.
     */
    private val ioScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Emits a message when the session expired or the refresh was rejected. */
    private val _sessionInvalidated = MutableSharedFlow<String>(extraBufferCapacity = 1)
    /**
     * The one-slot buffer lets tryEmit succeed from non-suspending code while a collector is still
     * handling the previous message.
     */
    val sessionInvalidated: SharedFlow<String> = _sessionInvalidated.asSharedFlow()

    /** In-memory mirrors of DataStore tokens — populated on first read and every write. */
    @Volatile
    private var cachedAccessToken: String? = null
    @Volatile
    private var cachedRefreshToken: String? = null

    @Volatile
    private var tokenCacheReady: Boolean = false
    private val tokenCacheLock = Any()

    /**
     * Instant access-token read from the in-memory cache; loads it from DataStore on first use.
     */
    fun peekAccessToken(): String? {
        ensureTokenCacheReady()
        return cachedAccessToken
    }

    fun peekRefreshToken(): String? {
        ensureTokenCacheReady()
        return cachedRefreshToken
    }

    /**
     * Warm the token cache synchronously.
     */
    fun warmTokenCacheBlocking() {
        ensureTokenCacheReady()
    }

    fun warmTokenCacheAsync() {
        ioScope.launch { ensureTokenCacheReady() }
    }

    /**
     * Double-checked: the volatile flag skips the lock once loaded, and the second check inside
     * the lock stops two threads from both reading DataStore.
     */
    private fun ensureTokenCacheReady() {
        if (tokenCacheReady) return
        synchronized(tokenCacheLock) {
            if (tokenCacheReady) return
            // Blocks the calling thread until DataStore answers, so the first peek on the main
            // thread can stall; warmTokenCacheAsync exists to pay this cost on IO instead.
            runBlocking {
                cachedAccessToken = accessToken.first()
                cachedRefreshToken = refreshToken.first()
            }
            tokenCacheReady = true
        }
    }

    /**
     * A null argument keeps the current cached value rather than clearing it. Marking the cache
     * ready stops a later peek from reloading and overwriting these values with older disk
     * contents.
     */
    private fun rememberTokensInMemory(access: String?, refresh: String?) {
        synchronized(tokenCacheLock) {
            if (access != null) cachedAccessToken = access
            if (refresh != null) cachedRefreshToken = refresh
            tokenCacheReady = true
        }
    }

    val accessToken: Flow<String?> = SpecialFlow(context.dataStore.data)

    val refreshToken: Flow<String?> = context.dataStore.data.map { preferences ->
        TokenCrypt.open(preferences[REFRESH_TOKEN_KEY])
    }

    val workspaceId: Flow<String?> = context.dataStore.data.map { preferences ->
        preferences[WORKSPACE_ID_KEY]
    }

    /**
     * Null unless both tokens are stored; profile fields alone never form a session.
     */
    val userSession: Flow<UserSession?> = context.dataStore.data.map { preferences ->
        val accessToken = preferences[ACCESS_TOKEN_KEY] ?: return@map null
        val refreshToken = preferences[REFRESH_TOKEN_KEY] ?: return@map null
        UserSession(
            workspaceId = preferences[WORKSPACE_ID_KEY],
            userId = preferences[USER_ID_KEY]?.toLongOrNull(),
            username = preferences[USERNAME_KEY],
            email = preferences[EMAIL_KEY],
            phone = preferences[PHONE_KEY],
            fullName = preferences[FULL_NAME_KEY],
            role = preferences[ROLE_KEY],
            isWorkspaceOwner = preferences[IS_WORKSPACE_OWNER_KEY] == true
        )
    }

    val rememberedUsernames: Flow<List<String>> = context.dataStore.data.map { preferences ->
        decodeUsernames(preferences[REMEMBERED_USERNAMES_KEY])
    }

    /** Most recently remembered username. */
    val lastUsername: Flow<String?> = rememberedUsernames.map { names -> names.firstOrNull() }

    val theme: Flow<String?> = context.dataStore.data.map { it[THEME_KEY] }
    val lastActiveShell: Flow<String?> = context.dataStore.data.map { it[LAST_ACTIVE_SHELL_KEY] }

    @JvmName("accessTokenFlow") fun getAccessToken(): Flow<String?> = accessToken
    @JvmName("userSessionFlow") fun getUserSession(): Flow<UserSession?> = userSession
    @JvmName("lastActiveShellFlow") fun getLastActiveShell(): Flow<String?> = lastActiveShell

    fun shellTheme(shell: String): Flow<String?> = context.dataStore.data.map {
        it[shellThemeKey(shell)]
    }

    /** Per-shell accent theme. */
    suspend fun saveShellTheme(shell: String, theme: String) {
        context.dataStore.edit { p ->
            p[shellThemeKey(shell)] = theme
        }
    }

    val reminderSetupDone: Flow<Boolean> = context.dataStore.data.map {
        // Absent key reads as false until markReminderSetupDone runs.
        it[REMINDER_SETUP_DONE_KEY] == true
    }

    val helpLanguage: Flow<String?> = context.dataStore.data.map {
        // A blank stored value reads as null, i.e. no preference.
        it[HELP_LANGUAGE_KEY]?.takeIf { v -> v.isNotBlank() }
    }

    /**
     * Keeps only the primary subtag, e.g. "en-IN" becomes "en"; blank or missing gives null.
     */
    val interfaceLanguage: Flow<String?> = context.dataStore.data.map {
        it[INTERFACE_LANGUAGE_KEY]
            ?.trim()
            ?.takeIf { code -> code.isNotBlank() }
            ?.let { code -> if (code.contains('-')) code.substringBefore('-') else code }
    }

    /**
     * Duplicates differing only in case collapse to the first stored spelling.
     */
    val grievanceCustomModes: Flow<List<String>> = context.dataStore.data.map { pref ->
        pref[GRIEVANCE_CUSTOM_MODES_KEY]
            ?.split(GRIEVANCE_MODE_SEP)
            ?.map { it.trim() }
            ?.filter { it.isNotEmpty() }
            ?.distinctBy { it.lowercase(Locale.ROOT) }
            ?: emptyList()
    }

    /**
     * Drawer tab order for the BD team shell.
     * Missing keys are appended in [DEFAULT_BD_DRAWER_ORDER] order.
     */
    val bdDrawerOrder: Flow<List<String>> = context.dataStore.data.map { prefs ->
        normalizeBdDrawerOrder(prefs[BD_DRAWER_ORDER_KEY])
    }

    /** Stored Y fraction for the shell edge handle. */
    val quickHandleYFraction: Flow<Float> = context.dataStore.data.map { prefs ->
        prefs[QUICK_HANDLE_Y_FRACTION_KEY] ?: DEFAULT_QUICK_HANDLE_Y_FRACTION
    }

    val bootVolumePercent: Flow<Int> = context.dataStore.data.map {
        it[BOOT_VOLUME_PERCENT_KEY] ?: DEFAULT_BOOT_VOLUME_PERCENT
    }

    /**
     * Unparseable JSON gives null instead of failing the flow.
     */
    val marketVisitFormDraft: Flow<MarketVisitFormDraft?> = context.dataStore.data.map { prefs ->
        prefs[MARKET_VISIT_DRAFT_KEY]?.let { json ->
            runCatching { gson.fromJson(json, MarketVisitFormDraft::class.java) }.getOrNull()
        }
    }

    /**
     * One key per shell name; each shell's theme is stored independently.
     */
    internal fun shellThemeKey(shell: String) = stringPreferencesKey("shell_theme_$shell")
    internal fun shellCompanyNameKey(shell: String) = stringPreferencesKey("shell_company_name_$shell")
    internal fun shellCompanyGstKey(shell: String) = stringPreferencesKey("shell_company_gst_$shell")

    /** Per-shell company name. */
    fun shellCompanyName(shell: String): Flow<String?> = context.dataStore.data.map { prefs ->
        prefs[shellCompanyNameKey(shell)]?.trim()?.takeIf { it.isNotEmpty() }
    }

    /** Per-shell GST number (no global fallback). */
    fun shellCompanyGst(shell: String): Flow<String?> = context.dataStore.data.map { prefs ->
        prefs[shellCompanyGstKey(shell)]?.trim()
    }

    suspend fun saveShellCompany(shell: String, companyName: String, gstNumber: String?) {
        context.dataStore.edit { p ->
            p[shellCompanyNameKey(shell)] = companyName
            // A null GST removes the key so shellCompanyGst then emits null.
            if (gstNumber != null) p[shellCompanyGstKey(shell)] = gstNumber
            else p.remove(shellCompanyGstKey(shell))
        }
    }

    suspend fun saveLastActiveShell(shell: String) {
        context.dataStore.edit { it.applyLastActiveShell(shell) }
    }

    suspend fun markReminderSetupDone() {
        context.dataStore.edit { it[REMINDER_SETUP_DONE_KEY] = true }
    }

    suspend fun saveHelpLanguage(lang: String) {
        context.dataStore.edit { it[HELP_LANGUAGE_KEY] = lang.trim() }
    }

    suspend fun saveInterfaceLanguage(lang: String) {
        context.dataStore.edit { it[INTERFACE_LANGUAGE_KEY] = lang.trim() }
    }

    suspend fun addGrievanceCustomMode(mode: String) {
        val trimmed = mode.trim()
        if (trimmed.isBlank()) return
        context.dataStore.edit { prefs ->
            val existing = prefs[GRIEVANCE_CUSTOM_MODES_KEY]
                ?.split(GRIEVANCE_MODE_SEP)
                ?.map { it.trim() }
                ?.filter { it.isNotEmpty() }
                ?.toMutableList()
                ?: mutableListOf()
            // Case-insensitive check, so "Email" is not added when "email" is stored; the existing
            // spelling wins.
            if (existing.none { it.equals(trimmed, ignoreCase = true) }) {
                existing.add(trimmed)
                prefs[GRIEVANCE_CUSTOM_MODES_KEY] = existing.joinToString(GRIEVANCE_MODE_SEP)
            }
        }
    }

    suspend fun saveBdDrawerOrder(order: List<String>) {
        // Stored already normalized, so unknown or repeated keys never reach disk.
        val normalized = normalizeBdDrawerOrder(order.joinToString(","))
        context.dataStore.edit { it[BD_DRAWER_ORDER_KEY] = normalized.joinToString(",") }
    }

    suspend fun saveQuickHandleYFraction(fraction: Float) {
        context.dataStore.edit { it.applyQuickHandleYFraction(fraction) }
    }

    /** Keeps known keys in stored order (deduplicated), then appends the missing defaults. */
    internal fun normalizeBdDrawerOrder(raw: String?): List<String> {
        val known = DEFAULT_BD_DRAWER_ORDER.toSet()
        val parsed = (raw ?: "").split(',')
            .map { it.trim() }
            .filter { it in known }
            .distinct()
        val missing = DEFAULT_BD_DRAWER_ORDER.filter { it !in parsed }
        return parsed + missing
    }

    private fun normalizeBdDrawerOrder(order: List<String>): List<String> =
        normalizeBdDrawerOrder(order.joinToString(","))

    suspend fun bootVolumePercentOnce(): Int = bootVolumePercent.first()

    suspend fun saveBootVolumePercent(percent: Int) {
        // Out-of-range values are clamped: 150 is stored as 100, -5 as 0.
        context.dataStore.edit { it[BOOT_VOLUME_PERCENT_KEY] = percent.coerceIn(0, 100) }
    }

    suspend fun saveMarketVisitFormDraft(draft: MarketVisitFormDraft) {
        context.dataStore.edit { it[MARKET_VISIT_DRAFT_KEY] = gson.toJson(draft) }
    }

    suspend fun clearMarketVisitFormDraft() {
        context.dataStore.edit { it.remove(MARKET_VISIT_DRAFT_KEY) }
    }

    suspend fun saveTokens(
        accessToken: String,
        refreshToken: String,
        workspaceId: String
    ) {
        // Memory is updated before the disk write, so peekAccessToken returns the new token even
        // while the edit is still pending.
        rememberTokensInMemory(accessToken, refreshToken)
        context.dataStore.edit { preferences ->
            preferences.applyTokens(accessToken, refreshToken, workspaceId)
        }
    }

    suspend fun updateAccessToken(accessToken: String) {
        rememberTokensInMemory(accessToken, null)
        context.dataStore.edit { preferences ->
            preferences.applyRefreshedAccessToken(accessToken, null)
        }
    }

    /**
     * Non-blocking token rotation after a refresh — cache updates immediately; disk write runs
     * on [ioScope].
     */
    fun applyRefreshedAccessToken(accessToken: String, refreshToken: String? = null) {
        rememberTokensInMemory(accessToken, refreshToken)
        ioScope.launch {
            // A failed disk write is swallowed; the cache keeps the new token, but after a restart
            // the previous token on disk is loaded.
            runCatching {
                context.dataStore.edit { preferences ->
                    preferences.applyRefreshedAccessToken(accessToken, refreshToken)
                }
            }
        }
    }

    /**
     * Refresh was rejected — clears cached tokens immediately and disk tokens on [ioScope],
     * then emits [reason] on [sessionInvalidated].
     */
    fun invalidateAfterRefreshRejected(reason: String = "Session expired — please sign in again") {
        // Cleared and marked ready before the disk edit so no peek can reload the old tokens in
        // the meantime.
        synchronized(tokenCacheLock) {
            cachedAccessToken = null
            cachedRefreshToken = null
            tokenCacheReady = true
        }
        ioScope.launch {
            runCatching {
                context.dataStore.edit { preferences ->
                    preferences.remove(ACCESS_TOKEN_KEY)
                    preferences.remove(REFRESH_TOKEN_KEY)
                }
            }
            // Emitted after the disk clear whether or not it succeeded. With no replay, a message
            // sent while nothing is collecting is dropped.
            _sessionInvalidated.tryEmit(reason)
        }
    }

    suspend fun saveUserSession(session: UserSession) {
        context.dataStore.edit { preferences ->
            // A null or blank workspace id leaves the stored one untouched, unlike the profile
            // fields below.
            session.workspaceId
                ?.takeIf { it.isNotBlank() }
                ?.let { preferences[WORKSPACE_ID_KEY] = it }

            // A null profile field removes the stored value so nothing from the previous user
            // remains.
            session.userId?.let { preferences[USER_ID_KEY] = it.toString() }
                ?: preferences.remove(USER_ID_KEY)
            session.username?.let { preferences[USERNAME_KEY] = it }
                ?: preferences.remove(USERNAME_KEY)
            session.fullName?.let { preferences[FULL_NAME_KEY] = it }
                ?: preferences.remove(FULL_NAME_KEY)
            session.email?.let { preferences[EMAIL_KEY] = it }
                ?: preferences.remove(EMAIL_KEY)
            session.phone?.let { preferences[PHONE_KEY] = it }
                ?: preferences.remove(PHONE_KEY)
            session.role?.let { preferences[ROLE_KEY] = it }
                ?: preferences.remove(ROLE_KEY)

            preferences[IS_WORKSPACE_OWNER_KEY] = session.isWorkspaceOwner
        }
    }

    suspend fun saveTheme(theme: String) {
        context.dataStore.edit { preferences ->
            preferences[THEME_KEY] = theme
        }
    }

    suspend fun rememberUsername(username: String) {
        val clean = username.trim()
        if (clean.isEmpty()) return
        context.dataStore.edit { preferences ->
            val existing = decodeUsernames(preferences[REMEMBERED_USERNAMES_KEY])
            // Most recent first, case-insensitive: existing [bob, Alice] plus "alice" gives
            // [alice, bob]; at most MAX_REMEMBERED entries are kept.
            val updated = (listOf(clean) + existing.filter { !it.equals(clean, ignoreCase = true) })
                .take(MAX_REMEMBERED)
            preferences[REMEMBERED_USERNAMES_KEY] = encodeUsernames(updated)
        }
    }

    /** Drops [username] from the remembered list, ignoring case. */
    suspend fun forgetUsername(username: String) {
        val clean = username.trim()
        context.dataStore.edit { preferences ->
            val existing = decodeUsernames(preferences[REMEMBERED_USERNAMES_KEY])
            preferences[REMEMBERED_USERNAMES_KEY] =
                encodeUsernames(existing.filter { !it.equals(clean, ignoreCase = true) })
        }
    }

    /**
     * Clears the offline cache, tokens and the signed-in profile — keeps theme, boot volume,
     * the username and **remembered usernames**.
     */
    suspend fun clearTokens() {
        // Also resets the token cache to null and ready, so peeks stop returning the old tokens
        // before the disk edit finishes.
        HopOfflineCache.clear(context)
        synchronized(tokenCacheLock) {
            cachedAccessToken = null
            cachedRefreshToken = null
            tokenCacheReady = true
        }
        context.dataStore.edit { preferences ->
            preferences.remove(ACCESS_TOKEN_KEY)
            preferences.remove(REFRESH_TOKEN_KEY)
            preferences.remove(WORKSPACE_ID_KEY)
            preferences.remove(USER_ID_KEY)
            preferences.remove(FULL_NAME_KEY)
            preferences.remove(EMAIL_KEY)
            preferences.remove(PHONE_KEY)
            preferences.remove(ROLE_KEY)
            preferences.remove(IS_WORKSPACE_OWNER_KEY)
            // Keep USERNAME_KEY + REMEMBERED_USERNAMES_KEY for post-logout saved user.
        }
    }

    private fun decodeUsernames(raw: String?): List<String> {
        if (raw.isNullOrBlank()) return emptyList()
        // Unit separator control character, distinct from the grievance separator; entries are
        // deduplicated ignoring case on read.
        return raw.split('\u001f')
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinctBy { it.lowercase(Locale.ROOT) }
    }

    private fun encodeUsernames(names: List<String>): String =
        names.joinToString("\u001f")

}
