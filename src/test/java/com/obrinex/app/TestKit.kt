package com.obrinex.app

import androidx.compose.runtime.MutableState
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.obrinex.stub.Account
import com.obrinex.stub.StandInServer
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import org.robolectric.Shadows.shadowOf
import androidx.test.platform.app.InstrumentationRegistry

/** The stand-in server shared by every test in this JVM; the app is pointed at it. */
object Stub {
    val server: StandInServer by lazy { StandInServer().start() }
    private var n = 0
    fun account(name: String = "Olivia Owner", ctype: String = "owner") =
        server.addAccount("user${++n}.${java.util.UUID.randomUUID().toString().take(6)}@example.com", "secret-pass", name, ctype)
    val http = OkHttpClient()
    fun post(path: String, body: JSONObject): JSONObject = http.newCall(Request.Builder().url(server.url + path)
        .post(body.toString().toRequestBody("application/json".toMediaType())).build()).execute().use { JSONObject(it.body!!.string()) }
}

/** Puts the app's process-wide objects back to a fresh start, as a new process would have them. */
class FreshApp : ExternalResource() {
    override fun before() {
        // Each Robolectric sandbox (one per graphics mode) has its own server: point the app at this one.
        System.setProperty("obrinex.server", Stub.server.url)
        if (field(Live, "appCtx").get(Live) == null) Live.init(ApplicationProvider.getApplicationContext())
        Live.logout("reset")
        newProcess()
    }

    companion object {
        fun field(o: Any, name: String) = o.javaClass.getDeclaredField(name).apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        fun state(o: Any, name: String) = field(o, "$name\$delegate").get(o) as MutableState<Any?>

        /** Drops what only lives in memory, keeping what the app stored. */
        fun newProcess() {
            Live.ws?.cancel(); Live.ws = null
            state(Live, "session").value = null; state(Live, "conn").value = ConnState.OFF; Live.loginNotice = null; Live.notice = null
            state(Live, "transcriptLoading").value = false
            Vc.reset(); Call.reset()
            for (o in listOf(Live, Call, Sounds)) field(o, "appCtx").set(o, null)
            field(Sounds, "pool").set(Sounds, null)
            field(Live, "authFails").set(Live, 0); field(Live, "retryMs").set(Live, 2000L)
            state(AppUpdate, "required").value = null; state(AppUpdate, "available").value = null
            field(AppUpdate, "lastCheck").set(AppUpdate, 0L)
            HomeUi.qActive = ""; HomeUi.qHistory = ""; HomeUi.qVisitors = ""; HomeUi.qVcChats = ""; HomeUi.qVcContacts = ""; HomeUi.qVcCalls = ""
            AboutUi.open = false
            Vc.contactsTabWanted = false
            (field(androidx.core.content.FileProvider(), "sCache").get(null) as HashMap<*, *>).clear()
        }
    }
}

/** A UI test: a fresh app on MainActivity, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule(order = 0) val fresh = FreshApp()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    val server get() = Stub.server

    /** Runs the app until [cond] holds. */
    fun waitFor(what: String, cond: () -> Boolean) {
        repeat(600) {
            if (cond()) return
            Thread.sleep(15)
            ShadowLooper.idleMainLooper()
            rule.waitForIdle()
        }
        throw AssertionError("Timed out waiting for $what (notice: ${Live.notice})")
    }

    /** Kills and restarts the app's process: memory is gone, stored data stays. */
    fun restartProcess() {
        FreshApp.newProcess()
        rule.activityRule.scenario.recreate()
    }

    fun text(t: String, sub: Boolean = false) = rule.onNodeWithText(t, substring = sub)
    /** Clicks the one node showing [t], not counting text typed into fields. */
    fun click(t: String) {
        val m = androidx.compose.ui.test.hasText(t) and !androidx.compose.ui.test.hasSetTextAction()
        waitFor("\"$t\"") { rule.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(m).performClick()
    }
    fun shows(t: String) = waitFor("\"$t\" on screen") { rule.onAllNodes(androidx.compose.ui.test.hasText(t, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    /** Signs [a] in through the sign-in screen and waits until the app is online. */
    fun signIn(a: Account) {
        text("Email or phone").performTextInput(a.email)
        text("Password").performTextInput(a.password)
        click("Sign in")
        waitOnline()
    }

    /** Waits after "Sign in" until the app is online. Here the sign-in coroutine goes on on the HTTP
     *  thread (the test dispatcher does not hop back to main as a phone's does), so the main looper
     *  is left alone until connect() has stored its socket: its first replies wait in the queue, as
     *  on a phone, instead of being taken for an old socket's and dropped. */
    fun waitOnline() {
        val end = System.currentTimeMillis() + 9_000
        while (Live.ws == null && System.currentTimeMillis() < end) Thread.sleep(5)
        waitFor("online") { Live.conn == ConnState.ONLINE && Vc.ready }
    }

    /** Taps a notification's [intent] into the running app, as singleTop delivers it. */
    fun tap(intent: android.app.PendingIntent) {
        rule.runOnIdle {
            // MainActivity keeps the new intent; ActivityScenario finds its activity by the first one.
            val first = rule.activity.intent
            InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(rule.activity, shadowOf(intent).savedIntent)
            rule.activity.intent = first
        }
    }

    /** A file the user can pick: a content URI whose bytes the resolver serves. */
    fun pickable(name: String, bytes: ByteArray): android.net.Uri {
        val f = java.io.File(rule.activity.cacheDir, "camera/$name").apply { parentFile!!.mkdirs(); writeBytes(bytes) }
        val uri = androidx.core.content.FileProvider.getUriForFile(rule.activity, "com.obrinex.app.files", f)
        shadowOf(rule.activity.contentResolver).registerInputStreamSupplier(uri) { f.inputStream() }
        return uri
    }

    /** Answers the activity the app just started for a result (a picker or the camera) with [data]. */
    fun answerPicker(data: android.content.Intent?, ok: Boolean = true) = rule.runOnIdle {
        val a = shadowOf(rule.activity)
        a.receiveResult(a.nextStartedActivityForResult.intent, if (ok) android.app.Activity.RESULT_OK else android.app.Activity.RESULT_CANCELED, data)
    }

    /** The [i]th "⋮" menu button on screen. */
    fun menu(i: Int = 0) { waitFor("menu") { rule.onAllNodes(androidx.compose.ui.test.hasText("⋮")).fetchSemanticsNodes().size > i }
        rule.onAllNodes(androidx.compose.ui.test.hasText("⋮"))[i].performClick() }

    /** Another user's phone, on its own socket, driven by the test. */
    inner class Peer(val a: Account) : WebSocketListener() {
        val token: String = Stub.post("/api/login.php", JSONObject().put("identifier", a.email).put("password", a.password)
            .put("app_code", 1)).getJSONObject("session").getString("token")
        val frames = CopyOnWriteArrayList<JSONObject>()
        private var seen = 0
        val ws: WebSocket = Stub.http.newWebSocket(Request.Builder().url(server.wsUrl).build(), this)
        init { send(JSONObject().put("type", "vc_init").put("app_token", token)); expect("vc_init_ok") }
        override fun onMessage(webSocket: WebSocket, text: String) { frames.add(JSONObject(text)) }
        fun send(o: JSONObject) { ws.send(o.toString()) }
        fun send(type: String, vararg kv: Pair<String, Any?>) = send(JSONObject().put("type", type).apply { kv.forEach { put(it.first, it.second) } })
        /** The next frame of [type] (after those already expected) that [match] accepts. */
        fun expect(type: String, match: (JSONObject) -> Boolean = { true }): JSONObject {
            var hit: JSONObject? = null
            waitFor("$type at the peer") {
                val i = (seen until frames.size).firstOrNull { frames[it].optString("type") == type && match(frames[it]) }
                if (i != null) { hit = frames[i]; seen = i + 1 }
                i != null
            }
            return hit!!
        }
    }
}
