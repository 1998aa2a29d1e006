/*
 * STAND-IN for the Obrinex chat server, not the product's server: a small in-memory replacement for
 * tests and local runs. Over HTTP it serves the account API (register, confirm, login, logout, version
 * check), the live-chat settings API (lc.php), the call alert, uploaded media, and endpoints through
 * which a person or a test acts as a website visitor. Over one WebSocket per signed-in device it speaks
 * the live-chat agent protocol (admin_*), the messenger (vc_*) and call signalling (vc_call_*), as
 * ../shared/PROTOCOL.md lists them. The transport is OkHttp's MockWebServer on a free local port.
 * AI replies, e-mail and push delivery are not rebuilt: a chat in "ai" mode waits, the confirmation
 * link is printed, and pushes are not sent.
 */
package com.obrinex.stub

import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.Executors
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

private val stamp = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)
/** ISO-8601 in UTC with fixed width, so timestamps also sort as strings. */
fun stampOf(t: Instant): String = stamp.format(t)
fun now(): String = stampOf(Instant.now())
fun frame(type: String): JSONObject = JSONObject().put("type", type)
fun arr(items: Iterable<JSONObject>) = JSONArray().apply { items.forEach { put(it) } }

/** A website with its agents, visitors, chats, bans and settings. */
class Site(val key: String) {
    val chats = LinkedHashMap<String, Chat>()          // open chats by visitor session id
    val history = ArrayList<Chat>()                     // ended chats
    val visitors = LinkedHashMap<String, Visitor>()
    val bans = ArrayList<Ban>()
    val shortcuts = ArrayList<JSONObject>()             // {id, n, text}
    var aiMode = "ai"
    var replyLanguage = "auto"
    var widgetLang = "en"
    var prompt = "You are the helpful assistant of this website."
    var turns = 20
    fun banned(ip: String?) = bans.firstOrNull { it.ip == ip }
}

class Account(val id: Long, var email: String, val phone: String?, var password: String, var name: String,
              val ctype: String, val site: Site, var active: Boolean) {
    var lastLogin: String? = null
    var pushToken: String? = null
    // Messenger profile
    var handle: String? = null
    var displayName = name
    var bio = ""
    var photoUrl: String? = null
    var readReceipts = true
    var status: String? = null
    var notice: String? = null
    var lastSeen: String? = null
}

/** One WebSocket and who signed in on it. */
class Conn(val ws: WebSocket) {
    var account: Account? = null
    var admin = false
    var vc = false
}

class StandInServer {
    /** Lowest app version code allowed to sign in and connect. */
    @Volatile var minCode = 1L
    /** Newest version code; the version check offers it to older builds. */
    @Volatile var latestCode = 1L
    @Volatile var latestName = "1.0"
    /** Rows in a page of history, search results, conversations and messages. */
    @Volatile var pageSize = 20
    /** How long a call rings before it ends as missed. */
    @Volatile var ringTimeoutMs = 35_000L

    private val web = MockWebServer()
    val accounts = ArrayList<Account>()
    val tokens = LinkedHashMap<String, Account>()
    val conns = ArrayList<Conn>()
    val media = HashMap<String, ByteArray>()
    /** Confirmation links by e-mail, as the mail that is not sent would carry them. */
    val confirmLinks = HashMap<String, String>()
    private val confirms = HashMap<String, Account>()
    val timers = Executors.newSingleThreadScheduledExecutor()
    private var ids = 100000L

    val live = LiveDesk(this)
    val vc = Messenger(this)
    val calls = Calls(this)
    val lc = SettingsApi(this)

    fun nextId() = ++ids
    val url: String get() = web.url("/").toString().trimEnd('/')
    val wsUrl: String get() = url.replaceFirst("http", "ws") + "/ws/"

    fun start(port: Int = 0): StandInServer {
        web.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = http(request)
        }
        web.start(port)
        return this
    }

    fun shutdown() { web.shutdown(); timers.shutdownNow() }

    fun addAccount(email: String, password: String, name: String, ctype: String = "owner", site: Site = Site("site_" + nextId()),
                   phone: String? = null, active: Boolean = true): Account = synchronized(this) {
        Account(nextId(), email, phone, password, name, ctype, site, active).also { accounts.add(it) }
    }

    fun sessionJson(a: Account, token: String): JSONObject = JSONObject().put("token", token).put("site_key", a.site.key)
        .put("admin_id", a.id).put("full_name", a.name).put("ctype", a.ctype).put("ws_url", wsUrl).put("app_url", url)
        .put("email", a.email)

    fun updateInfo(): JSONObject = JSONObject().put("latest_code", latestCode).put("latest_name", latestName)
        .put("note", "").put("url", "$url/download/obrinex.apk")

    // ---------------------------------------------------------------- HTTP

    private fun json(o: JSONObject, code: Int = 200) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json").setBody(o.toString())

    fun ok(): JSONObject = JSONObject().put("ok", true)
    fun fail(error: String, code: String = ""): JSONObject =
        JSONObject().put("ok", false).put("error", error).put("message", error).put("code", code)

    private fun http(r: RecordedRequest): MockResponse = synchronized(this) {
        val u = r.requestUrl!!
        val path = u.encodedPath
        if (path == "/ws/") return MockResponse().withWebSocketUpgrade(Socket())
        val raw = r.body.readUtf8()
        val body = try { if (raw.isBlank()) JSONObject() else JSONObject(raw) } catch (_: Exception) { JSONObject() }
        val auth = r.getHeader("Authorization")?.removePrefix("Bearer ")?.let { tokens[it] }
        when {
            path == "/api/login.php" -> json(login(body))
            path == "/api/register.php" -> json(register(body))
            path == "/api/confirm.php" -> confirms.remove(u.queryParameter("token"))
                ?.let { it.active = true; MockResponse().setBody("Your account is confirmed. You can sign in now.") }
                ?: MockResponse().setResponseCode(404).setBody("This link has expired.")
            path == "/api/logout.php" -> {
                tokens.entries.removeIf { it.key == r.getHeader("Authorization")?.removePrefix("Bearer ") }
                json(ok())
            }
            path == "/api/app_version.php" -> {
                val code = u.queryParameter("code")?.toLongOrNull() ?: 0
                val state = if (code < minCode) "required" else if (code < latestCode) "available" else "none"
                json(updateInfo().put("ok", true).put("state", state))
            }
            path == "/api/lc.php" -> if (auth == null) json(fail("Please sign in again."), 401) else json(lc.handle(auth, body))
            path == "/api/call_alert.php" -> { if (auth != null) calls.alert(auth, body.optString("call_id")); json(ok()) }
            path.startsWith("/media/") -> media[path]?.let { MockResponse().setBody(Buffer().write(it)) }
                ?: MockResponse().setResponseCode(404)
            path.startsWith("/visitor/") -> json(live.visitorApi(path.removePrefix("/visitor/"), body, u.queryParameter("sid")))
            else -> MockResponse().setResponseCode(404)
        }
    }

    private fun login(b: JSONObject): JSONObject {
        val id = b.optString("identifier").trim().lowercase()
        val a = accounts.firstOrNull { it.email.lowercase() == id || (it.phone != null && it.phone == id) }
        if (a == null || a.password != b.optString("password")) return fail("Wrong email, phone or password.")
        if (b.optLong("app_code") < minCode)
            return fail("This version of Obrinex is no longer supported.", "update_required").put("update", updateInfo())
        if (!a.active) {
            if (b.optBoolean("resend")) { sendConfirmation(a); return fail("We sent the confirmation link again.", "inactive") }
            return fail("Please confirm your email first. Check your inbox for the link.", "inactive")
        }
        // One phone per account: an earlier sign-in is ended.
        tokens.entries.filter { it.value == a }.forEach { (t, _) ->
            tokens.remove(t)
            conns.filter { it.account == a }.forEach { c ->
                send(c, frame("app_signed_out").put("text", "This account was signed in on another phone."))
                c.ws.close(1000, "signed out")
            }
        }
        val token = UUID.randomUUID().toString()
        tokens[token] = a
        a.lastLogin = now()
        return ok().put("session", sessionJson(a, token))
    }

    private fun register(b: JSONObject): JSONObject {
        val email = b.optString("email").trim()
        val name = b.optString("full_name").trim()
        if (name.isEmpty() || !email.contains('@')) return fail("Please enter your name and a valid email.")
        if (b.optString("password").length < 6) return fail("Passwords need at least 6 characters.")
        if (accounts.any { it.email.equals(email, true) }) return fail("An account with this email already exists.")
        val a = addAccount(email, b.optString("password"), name, active = false)
        sendConfirmation(a)
        return ok().put("email", email).put("message", "We sent a confirmation link to $email. Open it, then sign in.")
    }

    private fun sendConfirmation(a: Account) {
        val t = UUID.randomUUID().toString()
        confirms[t] = a
        confirmLinks[a.email] = "$url/api/confirm.php?token=$t"
        println("Stand-in server: confirmation link for ${a.email}: ${confirmLinks[a.email]}")
    }

    // ---------------------------------------------------------------- WebSocket

    fun send(c: Conn, o: JSONObject) { c.ws.send(o.toString()) }
    fun toAgents(site: Site, o: JSONObject) = conns.filter { it.admin && it.account?.site == site }.forEach { send(it, o) }
    fun toUser(a: Account, o: JSONObject, except: Conn? = null) = conns.filter { it.vc && it.account == a && it != except }.forEach { send(it, o) }
    fun online(a: Account) = conns.any { it.vc && it.account == a }

    private inner class Socket : WebSocketListener() {
        private var conn: Conn? = null
        override fun onOpen(webSocket: WebSocket, response: Response) {
            synchronized(this@StandInServer) { conn = Conn(webSocket).also { conns.add(it) } }
        }
        override fun onMessage(webSocket: WebSocket, text: String) {
            synchronized(this@StandInServer) {
                val c = conn ?: return
                val d = try { JSONObject(text) } catch (_: Exception) { return }
                val type = d.optString("type")
                val a = c.account
                when {
                    type == "admin_init" -> live.init(c, d)
                    type == "vc_init" -> vc.init(c, d)
                    a == null -> {}
                    type.startsWith("vc_call_") -> if (c.vc) calls.handle(c, a, d)
                    type.startsWith("vc_") -> if (c.vc) vc.handle(c, a, d)
                    type.startsWith("admin_") -> if (c.admin) live.handle(c, a, d)
                }
            }
        }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = gone()
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone()
        private fun gone() = synchronized(this@StandInServer) {
            val c = conn ?: return
            conn = null
            conns.remove(c)
            if (c.vc) vc.gone(c)
        }
    }
}

/** The seeded owner of a local run, with a visitor waiting in chat. */
fun StandInServer.seedDemo(): Account {
    val site = Site("site_demo")
    val owner = addAccount("owner@example.com", "owner-pass", "Olivia Owner", "owner", site, phone = "+15550100")
    owner.handle = "olivia"
    val sid = live.visitorApi("connect.php", JSONObject().put("site_key", site.key).put("name", "Ann"), null).getString("sid")
    live.visitorApi("message.php", JSONObject().put("sid", sid).put("text", "Hello, is anyone there?"), null)
    return owner
}

/** Runs the stand-in on its own: prints its address and the seeded owner account. */
fun main() {
    val s = StandInServer().start(System.getProperty("stub.port")?.toIntOrNull() ?: 0)
    val owner = s.seedDemo()
    println("Stand-in Obrinex server at ${s.url}")
    println("Seeded owner: ${owner.email} / ${owner.password} (site key ${owner.site.key})")
    println("Act as a visitor: POST ${s.url}/visitor/connect.php {\"site_key\":\"${owner.site.key}\",\"name\":\"Ann\"}")
    Thread.currentThread().join()
}
