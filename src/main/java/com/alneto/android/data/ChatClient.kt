/*
 * An OkHttp client for a chat server's REST API and its WebSocket, holding a session cookie in
 * memory and mirroring it to SecureSessionStore. Each REST call is built by request(), which adds
 * the Accept header, the current cookie, and for non-GET methods a JSON body and Origin header.
 * execute() runs the call on the IO dispatcher, and parse() turns any reply that is not both 2xx
 * and "ok": true into an IOException. Login-style calls go through authResponse, which also
 * requires a new session cookie, while logout paths drop or clear the cookie afterwards. connect()
 * keeps one socket at a time, and listener callbacks from a replaced socket are ignored.
 */
package com.alneto.android.data

import android.content.Context
import com.alneto.android.BuildConfig
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

/**
 * The context is used only to build the cookie store from the application context.
 */
class ChatClient(context: Context) {
    internal val base = BuildConfig.CHAT_BASE_URL.trimEnd('/')
    private val cookieStore = SecureSessionStore(context.applicationContext)
    /**
     * Read once at construction. Null means no stored session, which lets restoreNickname return
     * without a network call.
     */
    internal var cookie: String? = cookieStore.load()
    /**
     * One client serves both REST and the WebSocket; pingInterval keeps the socket alive with a
     * ping every 25 seconds. declineCall derives a copy with a tighter overall timeout.
     */
    internal val http = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(22, TimeUnit.SECONDS)
        .pingInterval(25, TimeUnit.SECONDS)
        .build()

    /**
     * Volatile so that send and closeSocket, called from any thread, see the socket most recently
     * stored by connect.
     */
    @Volatile private var socket: WebSocket? = null

    /**
     * Rebuilds the cookie from only the chat_server_sid and chat_live_device pairs, starting from
     * the held values and then applying this response's Set-Cookie headers. Any other cookie name
     * is dropped.
     */
    private fun updateCookies(response: Response, requireSession: Boolean = false) {
        val values = linkedMapOf<String, String>()
        (cookie ?: "").split(';').map(String::trim).forEach { part ->
            val name = part.substringBefore('=', "")
            if (name == "chat_server_sid" || name == "chat_live_device") {
                val value = part.substringAfter('=', "")
                // Held values that fail the pattern are discarded, so a 10-character value or one
                // containing '=' is not carried forward.
                if (Regex("[A-Za-z0-9_-]{16,256}").matches(value)) values[name] = value
            }
        }
        var sessionUpdated = false
        response.headers.values("Set-Cookie").forEach { header ->
            val pair = header.substringBefore(';')
            val name = pair.substringBefore('=', "")
            if (name != "chat_server_sid" && name != "chat_live_device") return@forEach
            val value = pair.substringAfter('=', "")
            // A Max-Age=0 attribute (matched case-insensitively) or an empty value deletes that
            // cookie.
            if (header.contains("Max-Age=0", true) || value.isBlank()) {
                values.remove(name)
            } else {
                // Only validated values are kept; an auth response that brings no
                // new session cookie fails below instead of keeping the old one.
                if (Regex("[A-Za-z0-9_-]{16,256}").matches(value)) {
                    values[name] = value
                    if (name == "chat_server_sid") sessionUpdated = true
                }
            }
        }
        // Throwing here happens before the cookie field or the store is touched, so both keep
        // their previous contents.
        if (requireSession && !sessionUpdated) throw IOException("SESSION_COOKIE_MISSING")
        // The LinkedHashMap keeps first-insertion order, so the result reads like
        // "chat_server_sid=…; chat_live_device=…". When no pairs are left it becomes null.
        cookie = values.entries.joinToString("; ") { "${it.key}=${it.value}" }.takeIf(String::isNotBlank)
        // Persistence always mirrors the in-memory value, and a null cookie clears the store.
        if (cookie == null) cookieStore.clear() else cookieStore.save(cookie!!)
    }

    /**
     * Keeps only the device cookie, so "chat_server_sid=a…; chat_live_device=b…" becomes
     * "chat_live_device=b…", and null if there was none.
     */
    private fun forgetActiveSession() {
        val retained = (cookie ?: "").split(';').map(String::trim)
            .filter { it.startsWith("chat_live_device=") }
        cookie = retained.joinToString("; ").takeIf(String::isNotBlank)
        if (cookie == null) cookieStore.clear() else cookieStore.save(cookie!!)
    }

    /**
     * The path is appended as given, so callers supply the leading slash and any URL encoding.
     * Non-GET calls always carry a body, "{}" when data is null, because OkHttp requires one for
     * POST and PATCH.
     */
    internal fun request(path: String, method: String = "GET", data: JSONObject? = null): Request {
        val builder = Request.Builder().url(base + path).header("Accept", "application/json")
        // A blank cookie is not sent as an empty header.
        cookie?.takeIf { it.isNotBlank() }?.let { builder.header("Cookie", it) }
        if (method != "GET") {
            val body = (data ?: JSONObject()).toString()
                .toRequestBody("application/json; charset=utf-8".toMediaType())
            builder.header("Origin", base).method(method, body)
        }
        return builder.build()
    }

    /**
     * The body is read once. A non-JSON body becomes {"error": first 140 chars}. A 200 reply
     * without "ok": true still fails, for example with "HTTP_200", and a blank or missing error
     * falls back to "HTTP_<code>".
     */
    internal fun parse(response: Response): JSONObject {
        val text = response.body?.string().orEmpty()
        val json = runCatching { JSONObject(text) }
            .getOrElse { JSONObject().put("error", text.take(140)) }
        if (!response.isSuccessful || !json.optBoolean("ok", false))
            throw IOException(json.optString("error", "HTTP_${response.code}").ifBlank { "HTTP_${response.code}" })
        return json
    }

    /**
     * use closes the response after parsing, including when parse throws.
     */
    private suspend fun execute(path: String, method: String = "GET", body: JSONObject? = null): JSONObject =
        withContext(Dispatchers.IO) { http.newCall(request(path, method, body)).execute().use(::parse) }

    /**
     * parse runs first, so a rejected login throws the server's error before the cookies are
     * examined. On success, the reply must also set a new chat_server_sid.
     */
    private suspend fun authResponse(path: String, body: JSONObject): JSONObject =
        withContext(Dispatchers.IO) {
            http.newCall(request(path, "POST", body)).execute().use { response ->
                val json = parse(response)
                updateCookies(response, requireSession = true)
                json
            }
        }

    /**
     * Returns "" when the reply has no user object.
     */
    private suspend fun authenticate(path: String, body: JSONObject): String =
        authResponse(path, body).optJSONObject("user")?.optString("nickname").orEmpty()

    /**
     * Returns null when no cookie is held, when the request fails for any reason, or when the
     * nickname is blank.
     */
    suspend fun restoreNickname(): String? {
        if (cookie == null) return null
        return try {
            execute("/api/me").optJSONObject("user")?.optString("nickname")?.takeIf(String::isNotBlank)
        } catch (e: Exception) {
            null
        }
    }
    suspend fun guest(nickname: String): String =
        authenticate("/api/session", JSONObject().put("nickname", nickname.trim()).put("guestLocale", "ar"))
    /**
     * A missing nickname yields "", and longer names are cut to 28 characters.
     */
    suspend fun suggestedGuestName(): String =
        execute("/api/guest-suggestion?lang=ar")
            .optString("nickname", "")
            .take(28)

    /**
     * A missing array gives an empty list. Entries that are not objects or whose slot fails the
     * pattern are skipped, and nickname and email are truncated to 40 and 254 characters.
     */
    suspend fun savedAccounts(): List<DeviceAccount> {
        val items = execute("/api/auth/device/accounts").optJSONArray("accounts")
        return (0 until (items?.length() ?: 0)).mapNotNull { index ->
            val item = items?.optJSONObject(index) ?: return@mapNotNull null
            val slot = item.optString("slot").takeIf { Regex("[A-Za-z0-9_-]{8,64}").matches(it) }
                ?: return@mapNotNull null
            DeviceAccount(
                slot = slot,
                nickname = item.optString("nickname").take(40),
                email = item.optString("email").take(254),
                active = item.optBoolean("active"),
            )
        }
    }

    suspend fun switchSavedAccount(slot: String): String {
        // An invalid slot throws IllegalArgumentException before any request is sent.
        require(Regex("[A-Za-z0-9_-]{8,64}").matches(slot))
        // The new session cookie is stored before the blank-nickname check, so
        // ACCOUNT_SWITCH_INVALID can be thrown after the cookie has already changed.
        return authResponse("/api/auth/device/switch", JSONObject().put("slot", slot))
            .optJSONObject("user")?.optString("nickname").orEmpty()
            .ifBlank { throw IOException("ACCOUNT_SWITCH_INVALID") }
    }

    /**
     * Returns the server's wasActive flag. When it is true, the local session cookie is dropped as
     * well, while the device cookie is kept.
     */
    suspend fun removeSavedAccount(slot: String): Boolean {
        require(Regex("[A-Za-z0-9_-]{8,64}").matches(slot))
        val payload = execute("/api/auth/device/remove", "POST", JSONObject().put("slot", slot))
        val active = payload.optBoolean("wasActive")
        if (active) forgetActiveSession()
        return active
    }

    /**
     * The socket is closed first. The cookie is cleared only when the request succeeds, because
     * execute throws otherwise.
     */
    suspend fun logoutAllAccounts() {
        closeSocket()
        execute("/api/auth/device/logout-all", "POST")
        cookie = null
        cookieStore.clear()
    }

    suspend fun googleConfiguration(): JSONObject = execute("/api/auth/google/config")
    suspend fun googleChallenge(): JSONObject = execute("/api/auth/google/challenge", "POST")
    suspend fun googleLogin(idToken: String, nonce: String): String {
        // Requires a nonce of 64 lowercase hex characters and a token length between 100 and
        // 16000.
        require(Regex("[a-f0-9]{64}").matches(nonce) && idToken.length in 100..16000)
        return authenticate("/api/auth/login/google", JSONObject().put("idToken", idToken).put("nonce", nonce))
    }
    suspend fun password(email: String, password: String): String =
        authenticate("/api/auth/login/password", JSONObject().put("email", email.trim()).put("password", password))

    /**
     * Yields null on any failure or when user is missing. profile() below uses the same endpoint
     * but lets errors propagate.
     */
    suspend fun accountInfo(): JSONObject? =
        runCatching { execute("/api/auth/me").optJSONObject("user") }.getOrNull()

    suspend fun register(email: String, nickname: String, password: String): Boolean {
        val user = authResponse(
            "/api/auth/register",
            JSONObject()
                .put("email", email.trim())
                .put("nickname", nickname.trim())
                .put("password", password),
        ).optJSONObject("user")
        // True only when the server reports emailVerified as true; the session cookie is required
        // either way.
        return user?.optBoolean("emailVerified") == true
    }

    suspend fun verifyEmail(email: String, code: String): String =
        authenticate("/api/auth/verify-email", JSONObject().put("email", email.trim()).put("code", code.trim()))

    suspend fun resendVerification(): JSONObject = execute("/api/auth/verify-email/resend", "POST")

    suspend fun requestOtp(email: String): JSONObject =
        execute("/api/auth/otp/request", "POST", JSONObject().put("email", email.trim()))

    suspend fun loginOtp(email: String, code: String): String =
        authenticate("/api/auth/otp/verify", JSONObject().put("email", email.trim()).put("code", code.trim()))

    /**
     * Runs two sequential requests, and either one failing throws.
     */
    suspend fun subscriptionCatalog(): SubscriptionCatalog =
        SubscriptionCatalog.fromJson(execute("/api/payments/methods"), execute("/api/engagement/tiers"))

    suspend fun subscriptionAccount(): SubscriptionAccount =
        SubscriptionAccount.fromJson(execute("/api/engagement/me"))

    suspend fun submitSubscriptionClaim(
        email: String,
        plan: String,
        period: String,
        methodId: String,
        transactionReference: String,
    ): SubscriptionClaim {
        // Validate before the network call.
        val validEmail = SubscriptionRules.email(email) ?: throw IllegalArgumentException("INVALID_EMAIL")
        // Only pro or max, paid monthly or yearly, are accepted; the values returned by
        // SubscriptionRules are sent rather than the raw input.
        require(plan in setOf("pro", "max") && period in setOf("monthly", "yearly"))
        val evidence = SubscriptionRules.transaction(transactionReference)
            ?: throw IllegalArgumentException("INVALID_TRANSACTION_REFERENCE")
        require(methodId.isNotBlank())
        return SubscriptionClaim.fromJson(
            execute(
                "/api/payments/claims",
                "POST",
                JSONObject()
                    .put("email", validEmail)
                    .put("plan", plan)
                    .put("period", period)
                    .put("methodId", methodId)
                    .put("transactionReference", evidence)
                    .put("confirmPaid", true),
            ),
        )
    }

    suspend fun subscriptionClaimStatus(email: String, reference: String): SubscriptionClaim {
        val validEmail = SubscriptionRules.email(email) ?: throw IllegalArgumentException("INVALID_EMAIL")
        val validReference = SubscriptionRules.reference(reference)
            ?: throw IllegalArgumentException("INVALID_LOOKUP")
        return SubscriptionClaim.fromJson(
            execute(
                "/api/payments/claims/status",
                "POST",
                JSONObject().put("email", validEmail).put("reference", validReference),
            ),
        )
    }

    suspend fun callIceServers(room: String): JSONArray {
        // The slug pattern allows only characters that need no encoding, so the room can be placed
        // in the query as is.
        require(Regex("[a-z0-9-]{1,80}").matches(room))
        return execute("/api/call/ice?room=$room").optJSONArray("iceServers") ?: JSONArray()
    }

    suspend fun profile(): JSONObject? = execute("/api/auth/me").optJSONObject("user")

    suspend fun updateProfile(nickname: String, bio: String, gender: String, allowsPrivate: Boolean): JSONObject =
        execute(
            "/api/profile/me",
            "PATCH",
            JSONObject()
                .put("nickname", nickname.trim())
                .put("bio", bio.trim())
                .put("gender", gender)
                .put("allowsPrivate", allowsPrivate)
                .put("locale", "ar")
        ).optJSONObject("user") ?: throw IOException("PROFILE_RESPONSE_MISSING")

    suspend fun changePassword(current: String, next: String) {
        execute(
            "/api/profile/password",
            "POST",
            JSONObject().put("currentPassword", current).put("newPassword", next)
        )
    }

    suspend fun createRoom(
        title: String,
        description: String,
        kind: String,
        joinPolicy: String,
        password: String?
    ): ChatRoom {
        val body = JSONObject()
            .put("title", title.trim())
            .put("description", description.trim())
            .put("kind", kind)
            .put("joinPolicy", joinPolicy)
        // A password field is sent only for password rooms, and a null password becomes "".
        if (kind == "password") body.put("password", password.orEmpty())

        return ChatRoom.fromJson(
            execute("/api/rooms", "POST", body).optJSONObject("room")
                ?: throw IOException("ROOM_RESPONSE_MISSING")
        )
    }

    suspend fun unlockRoom(room: String, password: String): ChatRoom {
        require(Regex("[a-z0-9-]{1,80}").matches(room))
        return ChatRoom.fromJson(
            execute("/api/rooms/$room/unlock", "POST", JSONObject().put("password", password))
                .optJSONObject("room") ?: throw IOException("ROOM_RESPONSE_MISSING")
        )
    }

    suspend fun requestRoomAccess(room: String, reason: String): String {
        require(Regex("[a-z0-9-]{1,80}").matches(room))
        // The reason is cut to 240 characters. The method returns the server's status string, or
        // "" when it is absent.
        return execute("/api/rooms/$room/request", "POST", JSONObject().put("reason", reason.take(240))).optString("status")
    }

    suspend fun deleteRoom(room: String, title: String) {
        require(Regex("[a-z0-9-]{1,80}").matches(room))
        execute("/api/rooms/$room", "DELETE", JSONObject().put("title", title))
    }

    /**
     * The derived client shares the original's pool and settings. callTimeout caps the whole call
     * at 7 seconds, which is shorter than the 12-second connect plus 22-second read limits.
     */
    suspend fun declineCall(room: String) {
        require(Regex("""direct-[a-f0-9]{24}""").matches(room))
        // Bound this cleanup call with a short overall timeout.
        withContext(Dispatchers.IO) {
            http.newBuilder()
                .callTimeout(7, TimeUnit.SECONDS)
                .build()
                .newCall(request("/api/direct/calls/decline", "POST", JSONObject().put("room", room)))
                .execute()
                .use(::parse)
        }
    }

    suspend fun mobilePushConfig(): JSONObject =
        execute("/api/mobile/push/config")

    suspend fun registerPush(device: String, token: String) {
        // Requires a device id of 32 lowercase hex characters and a token length between 20 and
        // 2048.
        require(Regex("[a-f0-9]{32}").matches(device))
        require(token.length in 20..2048)
        execute(
            "/api/mobile/push/register",
            "POST",
            JSONObject().put("device", device).put("token", token),
        )
    }

    suspend fun unregisterPush(device: String) {
        // An invalid device id skips the request instead of throwing.
        if (Regex("[a-f0-9]{32}").matches(device)) {
            execute("/api/mobile/push/unregister", "POST", JSONObject().put("device", device))
        }
    }

    /**
     * The query is cut to 60 characters and then URL-encoded; an empty query sends "q=".
     */
    suspend fun directState(query: String = ""): JSONObject =
        execute("/api/direct/state?q=${URLEncoder.encode(query.take(60), "UTF-8")}")

    suspend fun personalOverview(): JSONObject = execute("/api/personal/overview")

    suspend fun setFavorite(room: String, favorite: Boolean): JSONObject {
        require(Regex("[a-z0-9-]{1,80}").matches(room))
        return execute("/api/personal/favorites", "POST", JSONObject().put("room", room).put("favorite", favorite))
    }

    suspend fun createDirect(): JSONObject = execute("/api/direct/create", "POST")

    suspend fun requestDirect(siteKey: String): JSONObject {
        require(Regex("[a-f0-9]{20}").matches(siteKey))
        return execute("/api/direct/request", "POST", JSONObject().put("siteKey", siteKey))
    }

    suspend fun decideDirect(requestId: String, accept: Boolean): JSONObject {
        require(Regex("[A-Za-z0-9_-]{32}").matches(requestId))
        // Selects the path suffix, so accepting calls …/accept and anything else calls …/decline.
        return execute("/api/direct/requests/$requestId${if (accept) "/accept" else "/decline"}", "POST")
    }

    suspend fun joinDirectInvite(token: String): ChatRoom {
        require(Regex("[A-Za-z0-9_-]{32}").matches(token))
        return ChatRoom.fromJson(
            execute("/api/direct/invite/$token/join", "POST").optJSONObject("room")
                ?: throw IOException("DIRECT_ROOM_MISSING")
        )
    }

    suspend fun refreshDirectInvite(slug: String): JSONObject {
        require(Regex("""direct-[a-f0-9]{24}""").matches(slug))
        return execute("/api/direct/rooms/$slug/invite", "POST")
    }

    suspend fun exploreRooms(
        query: String = "",
        category: String = "all",
        page: Int = 0,
        limit: Int = 24,
    ): JSONObject {
        // Page ranges over 0 to 5000, limit over 1 to 40, and the query holds at most 70
        // characters; the query is the only parameter that needs encoding.
        require(page in 0..5000 && limit in 1..40 && query.length <= 70)
        require(category in setOf("all", "official", "community"))
        val encoded = URLEncoder.encode(query, "UTF-8")
        return execute("/api/rooms/explore?page=$page&limit=$limit&category=$category" + "&q=" + encoded)
    }

    suspend fun room(slug: String): ChatRoom {
        require(Regex("[a-z0-9-]{1,80}").matches(slug))
        // getJSONObject throws JSONException, not IOException, when the reply has no room.
        return ChatRoom.fromJson(execute("/api/rooms/$slug").getJSONObject("room"))
    }

    suspend fun rooms(): List<ChatRoom> {
        // Returns only the first page with the default filters: page 0, limit 24, category all.
        val rooms = exploreRooms().optJSONArray("rooms") ?: return emptyList()
        return rooms.toRoomList()
    }

    suspend fun messages(room: String): List<ChatMessage> {
        // A missing messages array yields an empty list.
        val messages = execute("/api/rooms/$room/messages").optJSONArray("messages") ?: return emptyList()
        return messages.toMessageList()
    }

    fun connect(onEvent: (JSONObject) -> Unit, onConnection: (Boolean) -> Unit) {
        closeSocket()
        val wsBase = base.replaceFirst("https://", "wss://").replaceFirst("http://", "ws://")
        val builder = Request.Builder().url("$wsBase/ws?roster=2").header("Origin", base)
        cookie?.let { builder.header("Cookie", it) }
        // Held while the new socket is stored, so a socket that opens at once is not taken for an old one.
        synchronized(this) { socket = http.newWebSocket(builder.build(), object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                // Each callback checks identity, so events from a replaced or closed socket never
                // reach the caller.
                if (isCurrent(webSocket)) onConnection(true)
            }
            override fun onMessage(webSocket: WebSocket, text: String) {
                if (!isCurrent(webSocket)) return
                // Frames that are not valid JSON are ignored.
                runCatching { JSONObject(text) }.getOrNull()?.let(onEvent)
            }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                if (!isCurrent(webSocket)) return
                onConnection(false)
                // A failure is also sent as a connection_error event, with the throwable's message
                // or "OFFLINE".
                onEvent(JSONObject().put("type", "connection_error").put("error", t.message ?: "OFFLINE"))
            }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                if (isCurrent(webSocket)) onConnection(false)
            }
        }) }
    }

    /**
     * Uses the same lock as the assignment in connect, so the comparison never sees a
     * half-finished swap.
     */
    private fun isCurrent(webSocket: WebSocket) = synchronized(this) { socket === webSocket }

    /**
     * The optional text is added only when it is given, and the Boolean from sendJson is
     * discarded.
     */
    fun send(type: String, room: String, text: String? = null) {
        val payload = JSONObject().put("type", type).put("room", room)
        text?.let { payload.put("text", it) }
        sendJson(payload)
    }

    /**
     * Returns false when no socket is open; otherwise it returns OkHttp's result for queuing the
     * frame.
     */
    fun sendJson(json: JSONObject): Boolean = socket?.send(json.toString()) ?: false

    suspend fun react(room: String, messageId: Long, emoji: String): JSONObject {
        // The room must match the slug pattern and the message id must be positive.
        require(Regex("[a-z0-9-]{1,80}").matches(room) && messageId > 0)
        return execute(
            "/api/rooms/$room/messages/$messageId/reactions",
            "POST",
            JSONObject().put("emoji", emoji)
        )
    }

    suspend fun deleteOwnMessage(room: String, messageId: Long): JSONObject {
        require(Regex("[a-z0-9-]{1,80}").matches(room) && messageId > 0)
        return execute("/api/rooms/$room/messages/$messageId/delete", "POST")
    }

    suspend fun upload(room: String, filename: String, mime: String, content: ByteArray): JSONObject =
        withContext(Dispatchers.IO) { uploadContent(room, content, filename, mime) }

    /**
     * The default cap is 8 × 1024 × 1024 = 8,388,608 bytes.
     */
    suspend fun mediaBytes(mediaId: String, maxBytes: Int = 8 * 1024 * 1024): Pair<ByteArray, String> =
        withContext(Dispatchers.IO) { fetchMediaBytes(mediaId, maxBytes) }

    /**
     * Close code 1000 is a normal closure. Clearing the field makes isCurrent false for any
     * callbacks this socket delivers afterwards.
     */
    fun closeSocket() { socket?.close(1000, "Session closed"); socket = null }

    /**
     * The socket is closed first. The local session cookie is forgotten only after the logout
     * request succeeds, and the device cookie is kept.
     */
    suspend fun logout() {
        closeSocket()
        // Sessions with account info use the account logout endpoint, others the plain one.
        val endpoint = if (runCatching { accountInfo() != null }.getOrDefault(false)) {
            "/api/auth/logout"
        } else {
            "/api/logout"
        }
        execute(endpoint, "POST")
        forgetActiveSession()
    }
}
