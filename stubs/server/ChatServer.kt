// Stand-in for the chat server that the app talks to, which can't be had here. Written from the app's
// calls alone (ChatClient and the socket events ChatViewModel handles); everything is kept in memory.
// HTTP runs on okhttp's MockWebServer with a Dispatcher, the live socket is its WebSocket upgrade at /ws.
// Every success carries "ok":true, every error is {"ok":false,"error":CODE} with a 4xx status.
// E-mail codes are not sent: they land in [ChatServer.outbox] and are printed. Payment claims stay
// "submitted": nothing here confirms a payment (only test code may change an entry of [ChatServer.claims]).
//
// Google sign-in: the id token is the one the Google sign-in stand-in returns. It must be JWT-shaped,
// "<base64url header>.<base64url JSON payload>.<signature>", at least 100 characters long (the app's
// check), with payload {"aud": <clientId from the challenge>, "nonce": <the challenge's nonce>,
// "email": "...", "name": "..." (optional), "sub": "..." (optional)}. The signature is not checked;
// the nonce must be one this server issued, unused and under 10 minutes old, and the aud must match.
package stubs.server

import java.net.InetAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

class ApiError(val status: Int, val code: String, val room: String = "") : Exception(code)

private val random = SecureRandom()
internal fun hex(n: Int) = ByteArray((n + 1) / 2).also(random::nextBytes).joinToString("") { "%02x".format(it) }.take(n)
private fun token32() = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(24).also(random::nextBytes))
private fun now() = System.currentTimeMillis()
private fun hash(p: String) = MessageDigest.getInstance("SHA-256").digest("chat:$p".toByteArray()).joinToString("") { "%02x".format(it) }
private val SLUG = Regex("[a-z0-9-]{1,80}")
private val EMAIL = Regex("[^\\s@]+@[^\\s@]+\\.[^\\s@]+")
private val TIERS = listOf("guest", "free", "pro", "max")

class ChatServer {
    data class Mail(val to: String, val code: String, val purpose: String)
    data class PushRegistration(val device: String, val token: String, val userId: Int)
    data class Claim(
        val reference: String, val email: String, val plan: String, val period: String, val amountUsd: Int,
        val methodId: String, val transactionReference: String, val created: Long, var status: String = "submitted",
    )

    /** E-mails the server "sent": one per code (purpose "verify" or "login"). */
    val outbox = CopyOnWriteArrayList<Mail>()
    /** Push registrations by device id, and the pushes that would have gone to Firebase (token, type, room, callerName). */
    val pushTokens = ConcurrentHashMap<String, PushRegistration>()
    val pushOutbox = CopyOnWriteArrayList<Map<String, String>>()
    /** Payment claims by reference; status stays "submitted". */
    val claims = ConcurrentHashMap<String, Claim>()
    /** Guest names GET /api/guest-suggestion handed out, in order. */
    val suggestedNames = CopyOnWriteArrayList<String>()

    // Settings.
    @Volatile var pushEnabled = true
    @Volatile var pushOptions = mapOf(
        "projectId" to "chat-local-push", "senderId" to "100000000001",
        "appId" to "1:100000000001:android:0c0ffee0c0ffee", "apiKey" to "AIza" + "0".repeat(35),
    )
    @Volatile var iceServers: List<Map<String, Any?>> =
        System.getProperty("chat.ice").orEmpty().split(',').filter(String::isNotBlank).map { mapOf("urls" to it.trim()) }
    @Volatile var googleEnabled = true
    @Volatile var googleClientId = "100000000001-chat-local.apps.googleusercontent.com"
    @Volatile var paymentAccount = System.getProperty("chat.paymentAccount") ?: "100200300"
    @Volatile var prices = mapOf("pro" to mapOf("monthly" to 5, "yearly" to 50), "max" to mapOf("monthly" to 12, "yearly" to 120))
    /** Media time of a direct room, by the highest tier among its members. */
    val trialLimits = ConcurrentHashMap(mapOf("guest" to 5 * 60_000L, "free" to 15 * 60_000L, "pro" to 60 * 60_000L, "max" to 240 * 60_000L))

    internal class User(val id: Int, var nickname: String, val guest: Boolean, val email: String = "") {
        val siteKey = hex(20)
        val senderKey = hex(24)
        var passwordHash: String? = null
        var verified = false
        var bio = ""
        var gender = "unspecified"
        var allowsPrivate = true
        val favorites = LinkedHashSet<String>()
        val recent = ArrayDeque<String>()
    }
    internal class Session(val user: User, val device: String)
    internal class Room(
        val slug: String, var title: String, val description: String, val kind: String,
        val joinPolicy: String, val category: String, val owner: User? = null, val passwordHash: String? = null,
    ) {
        val direct get() = category == "direct"
        val members = LinkedHashSet<User>()
        val requests = HashMap<User, String>()
        val messages = ArrayList<Msg>()
        val conns = LinkedHashSet<Conn>()
        val call = LinkedHashMap<String, Part>()
        var invite: String? = null
        var trialStart = 0L
    }
    internal class Msg(val id: Long, val room: String, val user: User, val body: String, val kind: String, val reply: Msg?, val media: Upload?) {
        val nickname = user.nickname
        val created = now()
        val reactions = LinkedHashMap<User, String>()
    }
    internal class Upload(val id: String, val name: String, val mime: String, val bytes: ByteArray, val owner: User, val room: String)
    internal class Part(val conn: Conn, val listenOnly: Boolean, var mic: Boolean, var video: Boolean, var screen: Boolean)
    internal class DirectRequest(val id: String, val from: User, val to: User) {
        var status = "pending"
        var room: String? = null
        val created = now()
    }
    private class Code(val code: String, val expires: Long)

    private val lock = Any()
    private val users = ArrayList<User>()
    private val sessions = HashMap<String, Session>()
    private val devices = HashMap<String, LinkedHashMap<String, User>>()
    private val codes = HashMap<String, Code>()
    private val nonces = HashMap<String, Long>()
    private val rooms = LinkedHashMap<String, Room>()
    private val uploads = HashMap<String, Upload>()
    private val requests = LinkedHashMap<String, DirectRequest>()
    private val conns = LinkedHashSet<Conn>()
    private var nextMessage = 1L
    private val timer = Executors.newSingleThreadScheduledExecutor { Thread(it, "chat-server-timer").apply { isDaemon = true } }
    private val mock = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = handle(request)
        }
    }

    init {
        listOf(
            Room("general", "الغرفة العامة", "حديث عام للجميع", "standard", "public", "official"),
            Room("support", "الدعم", "أسئلة ومساعدة", "standard", "public", "official"),
            Room("members", "الأعضاء", "لأصحاب البريد المؤكد", "standard", "member", "official"),
            Room("subscribers", "المشتركون", "لأصحاب الاشتراك", "standard", "subscriber", "official"),
            Room("moderators", "المشرفون", "للإدارة", "standard", "staff", "official"),
            Room("coffee", "استراحة القهوة", "دردشة خفيفة", "standard", "public", "community"),
            Room("sports", "الرياضة", "مباريات وأخبار", "standard", "public", "community"),
            Room("tech", "التقنية", "برمجة وأجهزة", "standard", "public", "community"),
        ).forEach { rooms[it.slug] = it }
    }

    fun start(port: Int) = mock.start(InetAddress.getByName("127.0.0.1"), port)
    fun url() = "http://127.0.0.1:${mock.port}"
    fun close() {
        timer.shutdownNow()
        synchronized(lock) { conns.toList() }.forEach { it.ws?.close(1001, "SERVER_STOPPED") }
        mock.shutdown()
    }

    // ---------------------------------------------------------------- HTTP

    private inner class Call(val r: RecordedRequest) {
        val path = r.requestUrl?.encodedPath ?: "/"
        val cookies = r.getHeader("Cookie").orEmpty().split(';').map(String::trim).filter { '=' in it }
            .associate { it.substringBefore('=') to it.substringAfter('=') }
        val sid = cookies["chat_server_sid"]
        val user = sid?.let(sessions::get)?.user
        val setCookies = ArrayList<String>()
        val body: Map<String, Any?> by lazy {
            val text = r.body.readUtf8()
            if (text.isBlank()) emptyMap() else runCatching { Json.parse(text).obj() }.getOrElse { throw ApiError(400, "BAD_JSON") }
        }
        fun me() = user ?: throw ApiError(401, "SESSION_REQUIRED")
        fun account() = me().also { if (it.guest) throw ApiError(403, "ACCOUNT_REQUIRED") }
        fun text(key: String) = body.str(key).trim()
        fun query(key: String) = r.requestUrl?.queryParameter(key).orEmpty()
    }

    private fun handle(r: RecordedRequest): MockResponse {
        while (mock.takeRequest(0, TimeUnit.SECONDS) != null) Unit // MockWebServer's own record is not needed
        var call: Call? = null
        return try {
            synchronized(lock) {
                val c = Call(r).also { call = it }
                when (val out = route(c, r.method.orEmpty())) {
                    is MockResponse -> out
                    else -> reply(c, 200, mapOf("ok" to true, "success" to true) + out.obj())
                }
            }
        } catch (e: ApiError) {
            reply(call, e.status, mapOf("ok" to false, "error" to e.code))
        } catch (e: Exception) {
            System.err.println("[chat-server] ${r.method} ${r.path}: $e")
            reply(call, 400, mapOf("ok" to false, "error" to "BAD_REQUEST"))
        }
    }

    private fun reply(c: Call?, status: Int, data: Map<String, Any?>) = MockResponse().setResponseCode(status)
        .setHeader("Content-Type", "application/json; charset=utf-8").setBody(Json.write(data))
        .apply { c?.setCookies?.forEach { addHeader("Set-Cookie", it) } }

    private fun route(c: Call, method: String): Any? {
        val key = "$method ${c.path}"
        var g: List<String> = emptyList()
        fun at(re: String) = Regex(re).matchEntire(key)?.also { g = it.groupValues } != null
        return when {
            key == "GET /ws" -> {
                val session = c.sid?.let(sessions::get) ?: throw ApiError(401, "SESSION_REQUIRED")
                MockResponse().withWebSocketUpgrade(Conn(c.sid!!, session.user))
            }
            // Accounts
            key == "GET /api/me" -> mapOf("user" to userJson(c.me()))
            key == "GET /api/guest-suggestion" -> {
                var name: String
                do name = "زائر" + (1000 + random.nextInt(9000)) while (users.any { it.nickname == name })
                mapOf("nickname" to name.also(suggestedNames::add))
            }
            key == "POST /api/session" -> {
                val nick = c.text("nickname")
                if (nick.length !in 2..40) throw ApiError(400, "NICKNAME_INVALID")
                login(c, newUser(nick, true))
            }
            key == "GET /api/auth/me" -> mapOf("user" to c.me().takeIf { !it.guest }?.let(::userJson))
            key == "POST /api/auth/login/password" -> {
                val u = users.find { it.email == c.text("email").lowercase() && it.passwordHash == hash(c.body.str("password")) }
                login(c, u ?: throw ApiError(401, "INVALID_CREDENTIALS"))
            }
            key == "POST /api/auth/register" -> {
                val email = c.text("email").lowercase()
                val nick = c.text("nickname")
                if (!EMAIL.matches(email)) throw ApiError(400, "INVALID_EMAIL")
                if (nick.length !in 2..40) throw ApiError(400, "NICKNAME_INVALID")
                if (c.body.str("password").length < 8) throw ApiError(400, "PASSWORD_TOO_SHORT")
                if (users.any { it.email == email }) throw ApiError(409, "EMAIL_TAKEN")
                val u = newUser(nick, false, email).apply { passwordHash = hash(c.body.str("password")) }
                mail(email, "verify")
                login(c, u)
            }
            key == "POST /api/auth/verify-email" -> {
                val email = c.text("email").lowercase()
                val u = users.find { it.email == email } ?: throw ApiError(404, "ACCOUNT_NOT_FOUND")
                useCode(email, "verify", c.text("code"))
                u.verified = true
                login(c, u)
            }
            key == "POST /api/auth/verify-email/resend" -> {
                val u = c.account()
                if (u.verified) throw ApiError(400, "EMAIL_ALREADY_VERIFIED")
                mail(u.email, "verify"); null
            }
            key == "POST /api/auth/otp/request" -> {
                val email = c.text("email").lowercase()
                if (users.none { it.email == email }) throw ApiError(404, "ACCOUNT_NOT_FOUND")
                mail(email, "login"); null
            }
            key == "POST /api/auth/otp/verify" -> {
                val email = c.text("email").lowercase()
                val u = users.find { it.email == email } ?: throw ApiError(404, "ACCOUNT_NOT_FOUND")
                useCode(email, "login", c.text("code"))
                u.verified = true
                login(c, u)
            }
            key == "GET /api/auth/google/config" -> mapOf("enabled" to googleEnabled, "clientId" to googleClientId)
            key == "POST /api/auth/google/challenge" -> {
                if (!googleEnabled) throw ApiError(403, "GOOGLE_DISABLED")
                val nonce = hex(64).also { nonces[it] = now() + 600_000 }
                mapOf("clientId" to googleClientId, "nonce" to nonce)
            }
            key == "POST /api/auth/login/google" -> {
                val nonce = c.text("nonce")
                val issued = nonces.remove(nonce)
                if (issued == null || issued < now()) throw ApiError(401, "GOOGLE_CHALLENGE_INVALID")
                val parts = c.text("idToken").split('.')
                val claims = runCatching { Json.parse(String(Base64.getUrlDecoder().decode(parts[1].trimEnd('=')))).obj() }.getOrNull()
                if (parts.size != 3 || claims == null || claims.str("nonce") != nonce || claims.str("aud") != googleClientId) {
                    throw ApiError(401, "GOOGLE_TOKEN_INVALID")
                }
                val email = claims.str("email").trim().lowercase()
                if (!EMAIL.matches(email)) throw ApiError(401, "GOOGLE_TOKEN_INVALID")
                val u = users.find { it.email == email }
                    ?: newUser(claims.str("name").trim().ifBlank { email.substringBefore('@') }.take(40).padEnd(2, '_'), false, email)
                u.verified = true
                login(c, u)
            }
            key == "POST /api/auth/logout" || key == "POST /api/logout" -> {
                c.sid?.let(::endSession)
                c.setCookies += "chat_server_sid=; Path=/; Max-Age=0"
                null
            }
            key == "GET /api/auth/device/accounts" -> {
                val slots = devices[c.cookies["chat_live_device"]].orEmpty()
                mapOf("accounts" to slots.map { (slot, u) ->
                    mapOf("slot" to slot, "nickname" to u.nickname, "email" to u.email, "active" to (u == c.user))
                })
            }
            key == "POST /api/auth/device/switch" -> {
                val u = devices[c.cookies["chat_live_device"]]?.get(c.text("slot")) ?: throw ApiError(404, "ACCOUNT_SWITCH_INVALID")
                login(c, u)
            }
            key == "POST /api/auth/device/remove" -> {
                val slots = devices[c.cookies["chat_live_device"]] ?: throw ApiError(404, "ACCOUNT_NOT_FOUND")
                val u = slots.remove(c.text("slot")) ?: throw ApiError(404, "ACCOUNT_NOT_FOUND")
                val active = u == c.user
                if (active) c.sid?.let(::endSession)
                mapOf("wasActive" to active)
            }
            key == "POST /api/auth/device/logout-all" -> {
                val device = c.cookies["chat_live_device"]
                sessions.filterValues { it.device == device }.keys.toList().forEach(::endSession)
                c.sid?.let(::endSession)
                devices.remove(device)
                c.setCookies += listOf("chat_server_sid=; Path=/; Max-Age=0", "chat_live_device=; Path=/; Max-Age=0")
                null
            }
            key == "PATCH /api/profile/me" -> {
                val u = c.account()
                val nick = c.text("nickname")
                if (nick.length !in 2..40) throw ApiError(400, "NICKNAME_INVALID")
                if (c.text("bio").length > 480) throw ApiError(400, "BIO_TOO_LONG")
                if (c.text("gender") !in setOf("male", "female", "unspecified")) throw ApiError(400, "GENDER_INVALID")
                u.nickname = nick; u.bio = c.text("bio"); u.gender = c.text("gender")
                u.allowsPrivate = c.body["allowsPrivate"] != false
                mapOf("user" to userJson(u))
            }
            key == "POST /api/profile/password" -> {
                val u = c.account()
                if (u.passwordHash != null && u.passwordHash != hash(c.body.str("currentPassword"))) throw ApiError(403, "PASSWORD_INVALID")
                if (c.body.str("newPassword").length < 8) throw ApiError(400, "PASSWORD_TOO_SHORT")
                u.passwordHash = hash(c.body.str("newPassword")); null
            }
            // Rooms
            key == "GET /api/rooms/explore" -> {
                val u = c.user
                val page = c.query("page").toIntOrNull()?.coerceIn(0, 5000) ?: 0
                val limit = c.query("limit").toIntOrNull()?.coerceIn(1, 40) ?: 24
                val category = c.query("category").ifBlank { "all" }
                val text = c.query("q").trim().lowercase()
                val found = rooms.values.filter {
                    !it.direct && (it.kind != "secret" || it.owner == u || u in it.members) &&
                        (category == "all" || it.category == category) &&
                        (text.isEmpty() || text in "${it.slug} ${it.title} ${it.description}".lowercase())
                }
                mapOf("rooms" to found.drop(page * limit).take(limit).map { roomJson(it, u) }, "hasMore" to (found.size > (page + 1) * limit))
            }
            key == "POST /api/rooms" -> {
                val u = c.account()
                val title = c.text("title")
                val kind = c.text("kind")
                val policy = if (kind == "standard") c.text("joinPolicy") else "public"
                if (title.length !in 3..64) throw ApiError(400, "TITLE_INVALID")
                if (c.text("description").length > 240) throw ApiError(400, "DESCRIPTION_TOO_LONG")
                if (kind !in setOf("standard", "password", "secret", "temporary")) throw ApiError(400, "KIND_INVALID")
                if (policy !in setOf("public", "member", "approval", "subscriber", "staff")) throw ApiError(400, "JOIN_POLICY_INVALID")
                val password = c.body.str("password")
                if (kind == "password" && password.length !in 8..80) throw ApiError(400, "PASSWORD_INVALID")
                val base = title.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-').take(60).ifEmpty { "room" }
                    .let { if (it.startsWith("direct")) "room-$it" else it }
                var slug = base
                while (slug in rooms) slug = "$base-${hex(6)}"
                val room = Room(slug, title, c.text("description"), kind, policy, "community", u, if (kind == "password") hash(password) else null)
                rooms[slug] = room
                mapOf("room" to roomJson(room, u))
            }
            at("GET /api/rooms/($SLUG)") -> mapOf("room" to roomJson(visibleRoom(g[1], c.user), c.user))
            at("GET /api/rooms/($SLUG)/messages") -> {
                val room = joinable(g[1], c.me())
                mapOf("messages" to room.messages.takeLast(100).map { msgJson(it, c.user) })
            }
            at("POST /api/rooms/($SLUG)/unlock") -> {
                val u = c.me()
                val room = visibleRoom(g[1], u)
                if (room.kind != "password" || room.passwordHash != hash(c.body.str("password"))) throw ApiError(403, "ROOM_PASSWORD_INVALID")
                room.members += u
                mapOf("room" to roomJson(room, u))
            }
            at("POST /api/rooms/($SLUG)/request") -> {
                val u = c.me()
                val room = visibleRoom(g[1], u)
                if (!canRequest(room, u)) throw ApiError(403, "REQUEST_NOT_ALLOWED")
                room.requests[u] = "pending"
                mapOf("status" to "pending")
            }
            at("DELETE /api/rooms/($SLUG)") -> {
                val room = visibleRoom(g[1], c.me())
                if (room.owner != c.user) throw ApiError(403, "ROOM_DELETE_FORBIDDEN")
                if (c.text("title") != room.title) throw ApiError(400, "ROOM_TITLE_MISMATCH")
                rooms.remove(room.slug)
                room.conns.toList().forEach { leaveRoom(it, room); it.send("room-access-revoked", "room" to room.slug) }
                null
            }
            at("POST /api/rooms/($SLUG)/messages/([0-9]+)/reactions") -> {
                val u = c.me()
                val room = joinable(g[1], u)
                val m = room.messages.find { it.id == g[2].toLong() } ?: throw ApiError(404, "MESSAGE_NOT_FOUND")
                val emoji = c.text("emoji").ifBlank { c.text("reaction") }
                if (emoji.isEmpty() || emoji.length > 16) throw ApiError(400, "REACTION_INVALID")
                if (m.reactions[u] == emoji) m.reactions.remove(u) else m.reactions[u] = emoji
                room.conns.forEach { it.send("message-reactions", "room" to room.slug, "id" to m.id, "reactions" to counts(m)) }
                mapOf("reactions" to counts(m), "myReaction" to m.reactions[u].orEmpty())
            }
            at("POST /api/rooms/($SLUG)/messages/([0-9]+)/delete") -> {
                val room = joinable(g[1], c.me())
                val m = room.messages.find { it.id == g[2].toLong() } ?: throw ApiError(404, "MESSAGE_NOT_FOUND")
                if (m.user != c.user) throw ApiError(403, "NOT_YOUR_MESSAGE")
                room.messages.remove(m)
                room.conns.forEach { it.send("message-deleted", "room" to room.slug, "id" to m.id) }
                null
            }
            key == "POST /api/upload" -> {
                if (c.r.getHeader("X-Chat-Upload") != "1") throw ApiError(400, "UPLOAD_HEADER_REQUIRED")
                val u = c.me()
                val room = joinable(c.query("room"), u)
                val bytes = c.r.body.readByteArray()
                if (bytes.isEmpty()) throw ApiError(400, "EMPTY_FILE")
                if (bytes.size > 10 * 1024 * 1024) throw ApiError(413, "FILE_TOO_LARGE")
                val mime = c.r.getHeader("Content-Type").orEmpty().substringBefore(';').trim().ifEmpty { "application/octet-stream" }
                val up = Upload(hex(32), c.query("name").take(100).ifBlank { "file" }, mime, bytes, u, room.slug)
                uploads[up.id] = up
                mapOf("file" to mapOf("id" to up.id, "name" to up.name, "mime" to up.mime, "size" to bytes.size))
            }
            at("GET /media/([a-f0-9]{32})") -> {
                val u = c.me()
                val up = uploads[g[1]]?.takeIf { canJoin(rooms[it.room] ?: return@takeIf false, u) } ?: throw ApiError(404, "MEDIA_NOT_FOUND")
                MockResponse().setHeader("Content-Type", up.mime).setBody(Buffer().write(up.bytes))
            }
            // Personal space
            key == "GET /api/personal/overview" -> {
                val u = c.me()
                val direct = directRooms(u)
                mapOf(
                    "favorites" to u.favorites.mapNotNull(rooms::get).map { roomJson(it, u) },
                    "recent" to u.recent.mapNotNull(rooms::get).map { roomJson(it, u) },
                    "conversations" to direct.map { roomJson(it, u) },
                    "friends" to direct.flatMap { r -> r.members.filter { it != u }.map { it to r } }.distinctBy { it.first }.map { (f, r) ->
                        mapOf("key" to f.siteKey, "nickname" to f.nickname, "online" to conns.any { it.user == f }, "siteKey" to f.siteKey, "room" to r.slug, "relationship" to "friend")
                    },
                )
            }
            key == "POST /api/personal/favorites" -> {
                val u = c.me()
                val room = visibleRoom(c.text("room"), u)
                if (c.body.flag("favorite")) u.favorites += room.slug else u.favorites -= room.slug
                mapOf("favorite" to (room.slug in u.favorites))
            }
            // Direct conversations
            key == "GET /api/direct/state" -> {
                val u = c.me()
                val q = c.query("q").trim().lowercase()
                val mine = requests.values.filter { it.from == u || it.to == u }
                mapOf(
                    "people" to users.filter { it != u && it.allowsPrivate && if (q.isEmpty()) conns.any { c2 -> c2.user == it } else q in it.nickname.lowercase() }
                        .take(30).map { mapOf("siteKey" to it.siteKey, "nickname" to it.nickname) },
                    "incoming" to mine.filter { it.to == u && it.status == "pending" }.map { requestJson(it, u) },
                    "outgoing" to mine.filter { it.from == u && it.status == "pending" }.map { requestJson(it, u) },
                    "recent" to mine.filter { it.status != "pending" }.takeLast(20).reversed().map { requestJson(it, u) },
                    "rooms" to directRooms(u).map { roomJson(it, u) },
                )
            }
            key == "POST /api/direct/create" -> {
                val u = c.me()
                val room = Room("direct-" + hex(24), "", "", "standard", "public", "direct").apply { members += u; invite = token32() }
                rooms[room.slug] = room
                mapOf("roomInfo" to roomJson(room, u), "inviteUrl" to "/j/${room.invite}")
            }
            key == "POST /api/direct/request" -> {
                val u = c.me()
                val to = users.find { it.siteKey == c.text("siteKey") } ?: throw ApiError(404, "USER_NOT_FOUND")
                if (to == u) throw ApiError(400, "CANNOT_REQUEST_SELF")
                if (!to.allowsPrivate) throw ApiError(403, "PRIVATE_MESSAGES_DISABLED")
                val req = requests.values.find { it.from == u && it.to == to && it.status == "pending" }
                    ?: DirectRequest(token32(), u, to).also { requests[it.id] = it }
                userConns(to).forEach { it.send("direct-request", "from" to u.nickname) }
                push(to, "request", "", u.nickname)
                mapOf("request" to requestJson(req, u))
            }
            at("POST /api/direct/requests/([A-Za-z0-9_-]{32})/(accept|decline)") -> {
                val u = c.me()
                val req = requests[g[1]]?.takeIf { it.to == u && it.status == "pending" } ?: throw ApiError(404, "REQUEST_NOT_FOUND")
                req.status = if (g[2] == "accept") "accepted" else "declined"
                val room = if (g[2] == "accept") Room("direct-" + hex(24), "", "", "standard", "public", "direct")
                    .apply { members += req.from; members += u; rooms[slug] = this; req.room = slug } else null
                userConns(req.from).forEach { it.send("direct-request-updated", "status" to req.status, "room" to req.room) }
                if (room != null) push(req.from, "accepted", room.slug, u.nickname)
                mapOf("room" to room?.let { roomJson(it, u) })
            }
            at("POST /api/direct/invite/([A-Za-z0-9_-]{32})/join") -> {
                val u = c.me()
                val room = rooms.values.find { it.direct && it.invite == g[1] } ?: throw ApiError(404, "INVITE_INVALID")
                if (u !in room.members) {
                    if (room.members.size >= 2) throw ApiError(409, "DIRECT_ROOM_FULL")
                    room.members.forEach { m -> userConns(m).forEach { it.send("direct-joined", "room" to room.slug) } }
                    room.members += u
                }
                mapOf("room" to roomJson(room, u))
            }
            at("POST /api/direct/rooms/(direct-[a-f0-9]{24})/invite") -> {
                val room = rooms[g[1]]?.takeIf { c.me() in it.members } ?: throw ApiError(404, "ROOM_NOT_FOUND")
                room.invite = token32()
                mapOf("inviteUrl" to "/j/${room.invite}")
            }
            key == "POST /api/direct/calls/decline" -> {
                val u = c.me()
                val room = rooms[c.text("room")]?.takeIf { it.direct && u in it.members } ?: throw ApiError(404, "ROOM_NOT_FOUND")
                room.members.filter { it != u }.flatMap(::userConns).forEach {
                    it.send("call-invite-declined", "room" to room.slug, "nickname" to u.nickname)
                }
                null
            }
            // Calls, push, payments
            key == "GET /api/call/ice" -> { joinable(c.query("room"), c.me()); mapOf("iceServers" to iceServers) }
            key == "GET /api/mobile/push/config" -> mapOf("enabled" to pushEnabled, "options" to pushOptions.takeIf { pushEnabled })
            key == "POST /api/mobile/push/register" -> {
                val u = c.me()
                val device = c.text("device")
                val token = c.body.str("token")
                if (!Regex("[a-f0-9]{32}").matches(device) || token.length !in 20..2048) throw ApiError(400, "PUSH_REGISTRATION_INVALID")
                pushTokens[device] = PushRegistration(device, token, u.id); null
            }
            key == "POST /api/mobile/push/unregister" -> { c.me(); pushTokens.remove(c.text("device")); null }
            key == "GET /api/payments/methods" -> mapOf(
                "pricing" to prices, "defaultMethodId" to "binance",
                "methods" to listOf(mapOf("id" to "binance", "label" to "Binance ID", "account" to paymentAccount, "type" to "binance_id", "enabled" to true)),
            )
            key == "GET /api/engagement/tiers" -> mapOf("plans" to listOf("pro", "max").map { plan ->
                mapOf("id" to plan, "title" to plan.replaceFirstChar(Char::uppercase), "features" to listOf(
                    "ملصقات مميزة", "مدة الصوت والفيديو في المحادثات الخاصة: ${trialLimits[plan]!! / 60_000} دقيقة",
                ) + if (plan == "max") listOf("كل مزايا Pro") else emptyList())
            })
            key == "GET /api/engagement/me" -> {
                val u = c.me()
                val claim = membership(u)
                val exp = claim?.let { it.created + if (it.period == "yearly") 365 * 86_400_000L else 30 * 86_400_000L }
                val plan = claim?.plan ?: "free"
                mapOf("plan" to plan, "expires" to exp, "tier" to tier(u), "membership" to mapOf("plan" to plan, "expires" to exp))
            }
            key == "POST /api/payments/claims" -> {
                val email = c.text("email").lowercase()
                val plan = c.text("plan")
                val period = c.text("period")
                val tx = c.text("transactionReference")
                if (!EMAIL.matches(email)) throw ApiError(400, "INVALID_EMAIL")
                val amount = prices[plan]?.get(period) ?: throw ApiError(400, "PLAN_INVALID")
                if (c.text("methodId") != "binance") throw ApiError(400, "PAYMENT_METHOD_INVALID")
                if (tx.isNotEmpty() && !Regex("[a-zA-Z0-9:_-]{6,100}").matches(tx)) throw ApiError(400, "INVALID_TRANSACTION_REFERENCE")
                if (!c.body.flag("confirmPaid")) throw ApiError(400, "PAYMENT_CONFIRMATION_REQUIRED")
                val claim = Claim(UUID.randomUUID().toString(), email, plan, period, amount, "binance", tx, now())
                claims[claim.reference] = claim
                mapOf("claim" to claimJson(claim))
            }
            key == "POST /api/payments/claims/status" -> {
                val claim = claims[c.text("reference").lowercase()]?.takeIf { it.email == c.text("email").lowercase() }
                    ?: throw ApiError(404, "CLAIM_NOT_FOUND")
                mapOf("claim" to claimJson(claim))
            }
            else -> throw ApiError(404, "NOT_FOUND")
        }
    }

    // ---------------------------------------------------------------- accounts

    private fun newUser(nickname: String, guest: Boolean, email: String = "") = User(users.size + 1, nickname, guest, email).also { users += it }

    /** Starts a session: fresh chat_server_sid, the device's stable chat_live_device, and a saved slot for accounts. */
    private fun login(c: Call, u: User): Map<String, Any?> {
        val device = c.cookies["chat_live_device"]?.takeIf { Regex("[a-f0-9]{64}").matches(it) } ?: hex(64)
        val slots = devices.getOrPut(device) { LinkedHashMap() }
        if (!u.guest && u !in slots.values) slots[hex(32)] = u
        val sid = hex(64)
        sessions[sid] = Session(u, device)
        c.setCookies += "chat_server_sid=$sid; Path=/; HttpOnly; SameSite=Lax"
        c.setCookies += "chat_live_device=$device; Path=/; Max-Age=31536000; HttpOnly; SameSite=Lax"
        return mapOf("user" to userJson(u))
    }

    private fun endSession(sid: String) {
        sessions.remove(sid)
        conns.filter { it.sid == sid }.forEach { it.ws?.close(4001, "SESSION_ENDED") }
    }

    private fun userJson(u: User) = mapOf(
        "nickname" to u.nickname, "email" to u.email, "emailVerified" to u.verified, "bio" to u.bio, "gender" to u.gender,
        "allowsPrivate" to u.allowsPrivate, "siteKey" to u.siteKey, "registered" to !u.guest, "guest" to u.guest,
    )

    private fun mail(email: String, purpose: String) {
        val code = "%06d".format(random.nextInt(1_000_000))
        codes["$purpose:$email"] = Code(code, now() + 15 * 60_000)
        outbox += Mail(email, code, purpose)
        println("[chat-server] e-mail to $email: $purpose code $code")
    }

    private fun useCode(email: String, purpose: String, code: String) {
        val sent = codes["$purpose:$email"]
        if (sent == null || sent.code != code || sent.expires < now()) throw ApiError(400, "CODE_INVALID")
        codes.remove("$purpose:$email")
    }

    private fun membership(u: User) = claims.values.filter {
        it.status == "fulfilled" && u.email.isNotEmpty() && it.email == u.email &&
            it.created + (if (it.period == "yearly") 365 else 30) * 86_400_000L > now()
    }.maxByOrNull { TIERS.indexOf(it.plan) }

    private fun tier(u: User) = if (u.guest) "guest" else membership(u)?.plan ?: "free"

    private fun claimJson(c: Claim) = mapOf(
        "reference" to c.reference, "plan" to c.plan, "period" to c.period, "amountUsd" to c.amountUsd, "status" to c.status, "created" to c.created,
    )

    private fun requestJson(q: DirectRequest, u: User) = mapOf(
        "id" to q.id, "direction" to if (q.from == u) "outgoing" else "incoming", "from" to q.from.nickname, "to" to q.to.nickname,
        "status" to q.status, "room" to q.room, "created" to q.created,
    )

    private fun push(u: User, type: String, room: String, caller: String) = pushTokens.values.filter { it.userId == u.id }.forEach {
        pushOutbox += mapOf("token" to it.token, "type" to type, "room" to room, "callerName" to caller)
    }

    // ---------------------------------------------------------------- rooms

    private fun canJoin(r: Room, u: User?): Boolean = when {
        u != null && (r.owner == u || u in r.members) -> true
        r.direct || r.kind == "password" -> false
        else -> when (r.joinPolicy) {
            "public" -> true
            "member" -> u != null && !u.guest && u.verified
            "subscriber" -> u != null && tier(u) in setOf("pro", "max")
            else -> false
        }
    }

    private fun canRequest(r: Room, u: User) = !u.guest && !canJoin(r, u) && !r.direct && r.kind != "password" && r.joinPolicy in setOf("approval", "subscriber")

    private fun visibleRoom(slug: String, u: User?) = rooms[slug]?.takeIf { !it.direct || u in it.members } ?: throw ApiError(404, "ROOM_NOT_FOUND")

    private fun joinable(slug: String, u: User) = visibleRoom(slug, u).also { if (!canJoin(it, u)) throw ApiError(403, "ROOM_ACCESS_DENIED", slug) }

    private fun directRooms(u: User) = rooms.values.filter { it.direct && u in it.members }

    private fun online(r: Room) = r.conns.map { it.user }.distinct().size

    private fun roomJson(r: Room, u: User?): Map<String, Any?> {
        val join = canJoin(r, u)
        return mapOf(
            "slug" to r.slug,
            "title" to if (r.direct) r.members.filter { it != u }.joinToString("، ") { it.nickname }.ifEmpty { "محادثة خاصة" } else r.title,
            "description" to r.description, "online" to online(r), "joinPolicy" to r.joinPolicy,
            "private" to (r.direct || r.kind != "standard" || r.joinPolicy != "public"),
            "canEdit" to (u != null && r.owner == u), "canDelete" to (u != null && r.owner == u), "canJoin" to join,
            "canRequest" to (u != null && canRequest(r, u)), "access" to if (r.kind == "password") "password" else r.joinPolicy,
            "requestStatus" to r.requests[u], "kind" to r.kind, "category" to r.category,
            "role" to if (u != null && r.owner == u) "owner" else if (u in r.members) "member" else "visitor",
            "mediaTrial" to if (r.direct) trialJson(r) else null,
        )
    }

    private fun msgJson(m: Msg, u: User?) = mapOf(
        "id" to m.id, "room" to m.room, "nickname" to m.nickname, "body" to m.body, "created" to m.created, "kind" to m.kind,
        "senderKey" to m.user.senderKey, "mine" to (m.user == u), "replyTo" to m.reply?.id, "replyName" to m.reply?.nickname,
        "replyBody" to m.reply?.body?.take(140), "mediaId" to m.media?.id, "mime" to m.media?.mime, "name" to m.media?.name,
        "reactions" to counts(m), "myReaction" to m.reactions[u],
    )

    private fun counts(m: Msg) = m.reactions.values.groupingBy { it }.eachCount()

    // ---------------------------------------------------------------- direct media trial

    private fun trialTier(r: Room) = r.members.maxOfOrNull { TIERS.indexOf(tier(it)) }?.let(TIERS::get) ?: "guest"

    private fun trialExpiry(r: Room) = if (r.trialStart > 0) r.trialStart + trialLimits.getValue(trialTier(r)) else 0L

    private fun trialJson(r: Room): Map<String, Any?> {
        val limit = trialLimits.getValue(trialTier(r))
        val exp = trialExpiry(r)
        return mapOf(
            "limited" to true, "expiresAt" to exp.takeIf { it > 0 }, "remainingMs" to if (exp > 0) maxOf(0L, exp - now()) else limit,
            "limitMs" to limit, "tier" to trialTier(r), "scope" to "room",
        )
    }

    private fun checkTrial(r: Room) {
        val left = trialExpiry(r) - now()
        if (rooms[r.slug] != r || r.trialStart == 0L) return
        if (left > 0) { timer.schedule({ synchronized(lock) { checkTrial(r) } }, left, TimeUnit.MILLISECONDS); return }
        r.call.values.toList().forEach { it.conn.send("voice-removed", "room" to r.slug, "reason" to "DIRECT_MEDIA_TRIAL_EXPIRED") }
        r.call.clear()
        callState(r)
    }

    // ---------------------------------------------------------------- live socket

    private fun userConns(u: User) = conns.filter { it.user == u }

    internal inner class Conn(val sid: String, val user: User) : WebSocketListener() {
        val peerId = hex(16)
        var ws: WebSocket? = null
        val rooms = LinkedHashSet<Room>()

        fun send(type: String, vararg fields: Pair<String, Any?>) = send(mapOf("type" to type, *fields))
        fun send(data: Map<String, Any?>) { ws?.send(Json.write(data)) }
        fun member() = mapOf("peerId" to peerId, "nickname" to user.nickname, "registered" to !user.guest, "role" to if (user.guest) "guest" else "member", "siteKey" to user.siteKey)

        override fun onOpen(webSocket: WebSocket, response: Response) = synchronized(lock) {
            ws = webSocket
            conns += this
            send("ready", "peerId" to peerId)
        }

        override fun onMessage(webSocket: WebSocket, text: String) = synchronized(lock) {
            val data = runCatching { Json.parse(text).obj() }.getOrDefault(emptyMap())
            try {
                onSocket(this, data)
            } catch (e: Exception) {
                send("error", "error" to ((e as? ApiError)?.code ?: "BAD_MESSAGE"), "room" to ((e as? ApiError)?.room ?: "").ifEmpty { data.str("room") })
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = drop()
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = drop()
        private fun drop() = synchronized(lock) { if (conns.remove(this)) rooms.toList().forEach { leaveRoom(this, it) } }
    }

    private fun onSocket(c: Conn, d: Map<String, Any?>) {
        val slug = d.str("room")
        val type = d.str("type")
        if (type == "leave") return c.rooms.find { it.slug == slug }?.let { leaveRoom(c, it) } ?: Unit
        val r = rooms[slug]?.takeIf { !it.direct || c.user in it.members } ?: throw ApiError(404, "ROOM_NOT_FOUND", slug)
        if (type == "join") return joinRoom(c, r)
        if (r !in c.rooms) throw ApiError(403, "NOT_IN_ROOM", slug)
        when (type) {
            "message" -> {
                val text = d.str("text").trim()
                val media = if (d.str("kind") == "media") {
                    uploads[d.str("fileId")]?.takeIf { it.owner == c.user && it.room == slug } ?: throw ApiError(400, "INVALID_FILE_ID", slug)
                } else null
                if (media == null && text.length !in 1..4000) throw ApiError(400, "MESSAGE_INVALID", slug)
                val reply = d.num("replyTo")?.let { id -> r.messages.find { it.id == id } }
                val m = Msg(nextMessage++, slug, c.user, media?.name ?: text, if (media != null) "media" else "text", reply, media)
                r.messages += m
                if (r.messages.size > 500) r.messages.removeAt(0)
                r.conns.forEach { it.send("message", "room" to slug, "message" to msgJson(m, it.user), "senderPeerId" to c.peerId) }
                if (r.direct) r.members.filter { u -> u != c.user && r.conns.none { it.user == u } }.forEach { push(it, "message", slug, c.user.nickname) }
            }
            "whisper" -> {
                val to = r.conns.find { it.peerId == d.str("to") } ?: throw ApiError(404, "PEER_NOT_FOUND", slug)
                val text = d.str("text").trim()
                if (text.length !in 1..2000) throw ApiError(400, "MESSAGE_INVALID", slug)
                if (!to.user.allowsPrivate) throw ApiError(403, "PRIVATE_MESSAGES_DISABLED", slug)
                val base = mapOf("type" to "whisper", "room" to slug, "id" to nextMessage++, "text" to text, "body" to text, "created" to now(),
                    "nickname" to c.user.nickname, "from" to c.user.nickname, "to" to to.user.nickname)
                to.send(base + mapOf("peerId" to c.peerId, "mine" to false))
                c.send(base + mapOf("peerId" to to.peerId, "mine" to true))
            }
            "call-join" -> {
                val listen = d.flag("listenOnly")
                rooms.values.filter { it != r && c.peerId in it.call }.forEach { leaveCall(c, it) }
                val others = r.call.values.filter { it.conn != c }
                if (listen && others.none { !it.listenOnly }) throw ApiError(409, "NO_ACTIVE_MEDIA_TO_LISTEN", slug)
                if (r.direct) {
                    if (r.trialStart > 0 && trialExpiry(r) <= now()) throw ApiError(403, "DIRECT_MEDIA_TRIAL_EXPIRED", slug)
                    if (!listen && r.trialStart == 0L) {
                        r.trialStart = now()
                        val t = trialJson(r)
                        r.conns.forEach { it.send(mapOf("type" to "direct-media-trial", "room" to slug, "remainingSeconds" to t.num("remainingMs")!! / 1000) + t) }
                        checkTrial(r)
                    }
                }
                val part = Part(c, listen, !listen && d.flag("micEnabled"), !listen && d.flag("hasVideo"), !listen && d.flag("screenSharing"))
                r.call[c.peerId] = part
                c.send("call-peers", "room" to slug, "peers" to others.map { mapOf("peerId" to it.conn.peerId) })
                callState(r)
                if (r.direct && !listen) r.members.filter { it != c.user }.forEach { u ->
                    userConns(u).filter { it.peerId !in r.call }.forEach { it.send("call-peer", "room" to slug, "participant" to partJson(part)) }
                    if (r.call.values.none { it.conn.user == u }) push(u, "call", slug, c.user.nickname)
                }
            }
            "call-update" -> {
                // An update from a peer not (yet) in the call stays unanswered: its call-join carries the same state.
                val p = r.call[c.peerId] ?: return
                if (!p.listenOnly) { p.mic = d.flag("micEnabled"); p.video = d.flag("hasVideo"); p.screen = d.flag("screenSharing") }
                callState(r)
            }
            "call-leave" -> leaveCall(c, r)
            "signal" -> {
                val target = r.call[d.str("to")]?.takeIf { c.peerId in r.call } ?: throw ApiError(404, "PEER_NOT_IN_CALL", slug)
                target.conn.send("signal", "room" to slug, "from" to c.peerId, "payload" to d["payload"])
            }
            else -> throw ApiError(400, "UNKNOWN_TYPE", slug)
        }
    }

    private fun partJson(p: Part) = mapOf(
        "peerId" to p.conn.peerId, "nickname" to p.conn.user.nickname, "micEnabled" to p.mic, "hasVideo" to p.video,
        "screenSharing" to p.screen, "hasAudio" to !p.listenOnly, "listenOnly" to p.listenOnly,
    )

    private fun callState(r: Room) = r.conns.forEach { it.send("call-state", "room" to r.slug, "participants" to r.call.values.map(::partJson)) }

    private fun roomCounts(r: Room) = conns.filter { !r.direct || it.user in r.members }.forEach { it.send("room-counts", "room" to r.slug, "online" to online(r)) }

    private fun joinRoom(c: Conn, r: Room) {
        if (!canJoin(r, c.user)) throw ApiError(403, "ROOM_ACCESS_DENIED", r.slug)
        val fresh = c.rooms.add(r)
        r.conns += c
        c.user.recent.remove(r.slug)
        if (!r.direct) c.user.recent.addFirst(r.slug)
        while (c.user.recent.size > 12) c.user.recent.removeLast()
        c.send("joined", "room" to r.slug, "messages" to r.messages.takeLast(100).map { msgJson(it, c.user) },
            "roomInfo" to roomJson(r, c.user), "selfSenderKey" to c.user.senderKey)
        c.send("presence", "room" to r.slug, "users" to r.conns.map { it.member() })
        if (r.call.isNotEmpty()) c.send("call-state", "room" to r.slug, "participants" to r.call.values.map(::partJson))
        if (!fresh) return
        r.conns.filter { it != c }.forEach { it.send("presence-delta", "room" to r.slug, "upserts" to listOf(c.member()), "removed" to emptyList<String>()) }
        roomCounts(r)
    }

    private fun leaveRoom(c: Conn, r: Room) {
        leaveCall(c, r)
        c.rooms -= r
        if (!r.conns.remove(c)) return
        val still = r.conns.find { it.user == c.user }
        r.conns.forEach {
            it.send("presence-delta", "room" to r.slug, "upserts" to listOfNotNull(still?.member()), "removed" to if (still == null) listOf(c.user.siteKey) else emptyList())
        }
        roomCounts(r)
    }

    private fun leaveCall(c: Conn, r: Room) {
        if (r.call.remove(c.peerId) == null) return
        r.conns.forEach { it.send("call-left", "room" to r.slug, "peerId" to c.peerId) }
        callState(r)
    }
}
