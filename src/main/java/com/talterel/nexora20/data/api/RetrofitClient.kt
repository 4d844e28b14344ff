package com.talterel.nexora20.data.api

import com.google.gson.JsonDeserializer
import com.google.gson.reflect.TypeToken
import com.talterel.nexora20.data.local.TokenManager
import com.talterel.nexora20.data.model.WorkspaceUserData
import com.talterel.nexora20.data.model.WorkspaceUserStats
import com.talterel.nexora20.data.model.WorkspaceUsersPageData
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {

    const val BASE_URL = "https://app.nexora.example/"

    /**
     * The backend's base URL, without the trailing "/": the system property `nexora.baseUrl` when
     * it is set (a test or start program sets it before the first call to point the app at this
     * machine), else [BASE_URL]. Every backend URL in the app is built on this.
     */
    fun getBaseUrl(): String =
        (System.getProperty("nexora.baseUrl")?.trim()?.ifEmpty { null } ?: BASE_URL).trimEnd('/')

    private val logging = HttpLoggingInterceptor().apply {
        level = HttpLoggingInterceptor.Level.HEADERS
        // Authorization values are redacted in log output. HEADERS level still logs every other
        // header but no bodies.
        redactHeader("Authorization")
    }

    /**
     * Single shared token refresher for the main [apiService] client,
     * [helperClient] and [soPackAnalyzeClient].
     */
    @Volatile
    private var sharedAuthenticator: TokenRefreshAuthenticator? = null

    private val tokenManagerRef = AtomicReference<TokenManager?>(null)

    /**
     * This returns null until configure() supplies a TokenManager, so clients built earlier have
     * no authenticator. The lock ensures only one authenticator is created.
     */
    private fun authenticatorOrNull(): TokenRefreshAuthenticator? {
        sharedAuthenticator?.let { return it }
        val tm = tokenManagerRef.get() ?: return null
        return synchronized(this) {
            sharedAuthenticator ?: TokenRefreshAuthenticator(tm, getBaseUrl()).also { sharedAuthenticator = it }
        }
    }

    private fun buildClient(): OkHttpClient {
        val builder = OkHttpClient.Builder()
            .connectTimeout(45, TimeUnit.SECONDS)
            .readTimeout(90, TimeUnit.SECONDS)
            .writeTimeout(90, TimeUnit.SECONDS)
            .addInterceptor(com.talterel.nexora20.ui.plan.PlanExpiredInterceptor())
            .addInterceptor(HopFirmInterceptor())
            .addInterceptor(ChangePasscodeInterceptor())
            .addInterceptor(HopOfflineCache.Interceptor())
            .addInterceptor(ServerBusyRetryInterceptor())
            .addInterceptor(logging)
        authenticatorOrNull()?.let { builder.authenticator(it) }
        val client = builder.build()
        // The client is recorded so configure() can shut it down.
        mainHttpClient = client
        return client
    }

    /**
     * Secondary OkHttpClient with configurable timeouts and the same
     * interceptors as the main client, minus body logging, plus the shared
     * TokenRefreshAuthenticator. [readTimeoutSeconds] (also used as the write
     * timeout) defaults to 60s; [connectTimeoutSeconds] defaults to 20s.
     */
    fun helperClient(
        readTimeoutSeconds: Long = 60L,
        connectTimeoutSeconds: Long = 20L
    ): OkHttpClient {
        // A new client is built on every call and is not tracked, so configure() neither shuts it
        // down nor swaps its authenticator.
        val builder = OkHttpClient.Builder()
            .connectTimeout(connectTimeoutSeconds, TimeUnit.SECONDS)
            .readTimeout(readTimeoutSeconds, TimeUnit.SECONDS)
            .writeTimeout(readTimeoutSeconds, TimeUnit.SECONDS)
            .addInterceptor(com.talterel.nexora20.ui.plan.PlanExpiredInterceptor())
            .addInterceptor(HopFirmInterceptor())
            .addInterceptor(ChangePasscodeInterceptor())
            .addInterceptor(HopOfflineCache.Interceptor())
            .addInterceptor(ServerBusyRetryInterceptor())
        authenticatorOrNull()?.let { builder.authenticator(it) }
        return builder.build()
    }

    @Volatile
    private var soPackHttpClient: OkHttpClient? = null

    /**
     * Dedicated HTTP/1.1 client with long timeouts for the SO-pack analyze
     * endpoints. Built once and reused until [configure] is called again.
     */
    fun soPackAnalyzeClient(): OkHttpClient {
        soPackHttpClient?.let { return it }
        synchronized(this) {
            // The check is repeated inside the lock so that two first callers build only one
            // client.
            soPackHttpClient?.let { return it }
            val builder = OkHttpClient.Builder()
                .protocols(listOf(Protocol.HTTP_1_1))
                .connectTimeout(45, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.MINUTES)
                .writeTimeout(5, TimeUnit.MINUTES)
                .callTimeout(6, TimeUnit.MINUTES)
                .retryOnConnectionFailure(true)
                .addInterceptor(com.talterel.nexora20.ui.plan.PlanExpiredInterceptor())
                .addInterceptor(HopFirmInterceptor())
                .addInterceptor(
                    HttpLoggingInterceptor().apply {
                        // HEADERS level logs no request or response bodies for these calls.
                        level = HttpLoggingInterceptor.Level.HEADERS
                        redactHeader("Authorization")
                    }
                )
            authenticatorOrNull()?.let { builder.authenticator(it) }
            val built = builder.build()
            soPackHttpClient = built
            return built
        }
    }

    // Flexible deserializers — numeric fields may arrive as either a JSON
    // number OR a quoted string (for doubles, thousands separators are
    // stripped). Blank strings become null.
    private val flexibleDouble = JsonDeserializer<Double> { json, _, _ ->
        when {
            json.isJsonNull -> null
            else -> when (val prim = json.asJsonPrimitive) {
                else -> when {
                    prim.isNumber -> prim.asDouble
                    // Commas are stripped, so "1,234.5" becomes 1234.5. Blank or unparsable text
                    // becomes null.
                    prim.isString -> prim.asString.trim().replace(",", "").toDoubleOrNull()
                    else -> null
                }
            }
        }
    }

    private val flexibleLong = JsonDeserializer<Long> { json, _, _ ->
        when {
            json.isJsonNull -> null
            else -> when (val prim = json.asJsonPrimitive) {
                else -> when {
                    // asLong truncates fractional numbers, so 3.9 becomes 3.
                    prim.isNumber -> prim.asLong
                    // Commas are not stripped here, so "12,000" becomes null while "42" becomes
                    // 42.
                    prim.isString -> prim.asString.trim().takeIf { it.isNotEmpty() }?.toLongOrNull()
                    else -> null
                }
            }
        }
    }

    /** Accepts the workspace users page as either `{ items, total, stats }` or a bare array. */
    private val workspaceUsersPageAdapter =
        JsonDeserializer<WorkspaceUsersPageData> { json, _, ctx ->
            val userListType = object : TypeToken<List<WorkspaceUserData>>() {}.type
            // For a bare array of 3 users this gives total 3, page 1, pageSize 3 and totalPages 1.
            // An empty array gives pageSize 1 and totalPages 0.
            if (json.isJsonArray) {
                val items = ctx.deserialize<List<WorkspaceUserData>>(json, userListType)
                WorkspaceUsersPageData(
                    items = items,
                    total = items.size,
                    page = 1,
                    pageSize = items.size.coerceAtLeast(1),
                    totalPages = if (items.isNotEmpty()) 1 else 0,
                    stats = null,
                )
            } else {
                val obj = json.asJsonObject
                val items = ctx.deserialize<List<WorkspaceUserData>>(
                    obj.get("items"),
                    userListType,
                )
                val stats =
                    if (obj.has("stats") && !obj.get("stats").isJsonNull) {
                        // An absent "stats" key and a JSON null both give null stats.
                        ctx.deserialize<WorkspaceUserStats>(obj.get("stats"), WorkspaceUserStats::class.java)
                    } else {
                        null
                    }
                // A missing "total_pages" gives 0 and is not computed from total and pageSize.
                WorkspaceUsersPageData(
                    items = items,
                    total = obj.get("total")?.asInt ?: items.size,
                    page = obj.get("page")?.asInt ?: 1,
                    pageSize = obj.get("page_size")?.asInt ?: items.size.coerceAtLeast(1),
                    totalPages = obj.get("total_pages")?.asInt ?: 0,
                    stats = stats,
                )
            }
        }

    /**
     * Both primitive and boxed types are registered, so non-null and nullable Kotlin Double and
     * Long fields use the flexible parsers.
     */
    private val gson: com.google.gson.Gson = com.google.gson.GsonBuilder()
        .registerTypeAdapter(Double::class.javaPrimitiveType, flexibleDouble)
        .registerTypeAdapter(Double::class.javaObjectType, flexibleDouble)
        .registerTypeAdapter(Long::class.javaPrimitiveType, flexibleLong)
        .registerTypeAdapter(Long::class.javaObjectType, flexibleLong)
        .registerTypeAdapter(WorkspaceUsersPageData::class.java, workspaceUsersPageAdapter)
        .create()

    @Volatile
    private var api: ApiService? = null

    /**
     * Stores the TokenManager, creates the shared authenticator and drops
     * the existing clients and ApiService so they are rebuilt with it.
     */
    fun configure(tokenManager: TokenManager) {
        // This holds the same monitor as the lazy getters, so no client or service can be built
        // halfway through this reset.
        synchronized(this) {
            tokenManagerRef.set(tokenManager)
            sharedAuthenticator = TokenRefreshAuthenticator(tokenManager, getBaseUrl())
            // Callers still holding an old ApiService keep using its old client. After shutdown,
            // that client rejects new async calls, but already queued ones still run.
            shutdownClient(mainHttpClient)
            shutdownClient(soPackHttpClient)
            mainHttpClient = null
            soPackHttpClient = null
            api = null
            hopImportApi = null
        }
    }

    private fun shutdownClient(client: OkHttpClient?) {
        if (client == null) return
        try {
            // Shutdown errors are swallowed so the fields below are always cleared.
            client.dispatcher.executorService.shutdown()
            client.connectionPool.evictAll()
            client.cache?.close()
        } catch (_: Exception) {
        }
    }

    /** The concrete main OkHttpClient behind [api]. */
    @Volatile
    private var mainHttpClient: OkHttpClient? = null

    /** The main OkHttpClient, for calls built outside Retrofit. */
    fun getOkHttpClient(): OkHttpClient = mainHttpClient ?: synchronized(this) { mainHttpClient ?: buildClient() }

    /** Separate Retrofit bound to [soPackAnalyzeClient] for the HOP import
     *  calls. */
    @Volatile
    private var hopImportApi: ApiService? = null

    fun getHopImportApiService(): ApiService {
        hopImportApi?.let { return it }
        synchronized(this) {
            hopImportApi?.let { return it }
            // This is built once on the long-timeout HTTP/1.1 client rather than the main client.
            val created = Retrofit.Builder()
                .baseUrl(getBaseUrl() + "/")
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(soPackAnalyzeClient())
                .build()
                .create(ApiService::class.java)
            hopImportApi = created
            return created
        }
    }

    val apiService: ApiService get() {
        api?.let { return it }
        // Double-checked locking so the very first access races safely.
        return synchronized(this) {
            // buildClient() runs inside the lock, so mainHttpClient is assigned under the same
            // monitor that configure() uses.
            api ?: Retrofit.Builder()
                .baseUrl(getBaseUrl() + "/")
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(mainHttpClient ?: buildClient())
                .build()
                .create(ApiService::class.java)
                .also { api = it }
        }
    }
}
