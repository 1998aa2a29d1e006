/*
 * Covers the live-chat side of the app, where Mia answers website visitors. Each visitor is
 * created by posting to the stub's visitor endpoints with Mia's site key, and each test then acts
 * in the UI and checks Live's state. The sid returned by visitor ties the HTTP side to
 * Live.sessions, Live.unread and the visitor's inbox, so tests read both sides through it. Several
 * tests drop Mia's server connections to check unsent messages and files, and tests that shrink
 * server.pageSize restore it in finally.
 */
package com.obrinex.app

import android.app.NotificationManager
import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.obrinex.stub.Account
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/**
 * Each test signs in a fresh Stub.account before creating visitors, because visitor reads that
 * account's site key.
 */
class LiveChatTest : AppTest() {
    private lateinit var me: Account

    /**
     * Connects a visitor to Mia's site and, when says is given, posts their first message. It
     * returns the sid.
     */
    private fun visitor(name: String, says: String? = null): String {
        val sid = Stub.post("/visitor/connect.php", JSONObject().put("site_key", me.site.key).put("name", name)).getString("sid")
        if (says != null) Stub.post("/visitor/message.php", JSONObject().put("sid", sid).put("text", says))
        return sid
    }
    /**
     * What the visitor has received, read straight from the server.
     */
    private fun inbox(sid: String) = Stub.post("/visitor/messages.php", JSONObject().put("sid", sid)).getJSONArray("messages")
    /**
     * performTextInput appends, so type("/1") followed by type(" ") leaves "/1 " in the field.
     */
    private fun type(t: String) = rule.onNode(hasSetTextAction()).performTextInput(t)
    private fun start() { me = Stub.account(); signIn(me) }

    @Test fun aNewChatRingsAndCountsItsUnreadMessages() {
        start()
        val sid = visitor("Ann", "Hello there")
        shows("Visitor: Hello there")
        Stub.post("/visitor/message.php", JSONObject().put("sid", sid).put("text", "Anyone?"))
        // Unread is counted per sid: the first message plus "Anyone?" give 2.
        waitFor("two unread") { Live.unread[sid] == 2 }
        // Reads the private SoundPool by reflection to check that the new-chat sound was played.
        val pool = FreshApp.field(Sounds, "pool").get(Sounds) as android.media.SoundPool
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.new_chat))
    }

    @Test fun claimReplyWithAQuickReplyAndHandBack() {
        me = Stub.account()
        me.site.shortcuts.add(JSONObject().put("id", 1).put("n", 1).put("text", "Hi {visitor_name}, how can I help?"))
        signIn(me)
        val sid = visitor("Ann", "Hello")
        click("Ann")
        menu(); click("Claim")
        waitFor("claimed") { Live.sessions[sid]?.assignedAdminId == me.id }
        type("/1"); type(" ")
        shows("Hi Ann, how can I help?")
        rule.onNodeWithContentDescription("Send").performClick()
        // inbox is fetched again for each index, so every check reads the server's current list.
        waitFor("the visitor got it") { (0 until inbox(sid).length()).any { inbox(sid).getJSONObject(it).optString("message") == "Hi Ann, how can I help?" } }
        menu(); click("Hand back")
        // Handing back must return the session to pending_human with no assigned admin.
        waitFor("handed back") { Live.sessions[sid]?.mode == "pending_human" && Live.sessions[sid]?.assignedAdminId == null }
    }

    @Test fun endingAChatMovesItToClosed() {
        start()
        visitor("Ann", "Bye soon")
        click("Ann")
        menu(); click("End chat")
        shows("This chat has ended.")
        click("‹ Back")
        click("Closed")
        // The closed list shows the message count and the last text.
        shows("1 message · Bye soon")
    }

    @Test fun handBackAllAndEndAll() {
        start()
        val sids = listOf(visitor("Ann", "a"), visitor("Ben", "b"))
        waitFor("two chats") { Live.sessions.size == 2 }
        // Claims both sessions through Live directly, not through the UI.
        sids.forEach { Live.claim(it) }
        waitFor("both mine") { Live.sessions.values.all { it.assignedAdminId == me.id } }
        menu(1); click("Hand back all chats")
        waitFor("both waiting") { Live.sessions.values.all { it.mode == "pending_human" } }
        menu(1); click("End all chats")
        // Ending all chats must empty the open sessions and put both into history.
        waitFor("all in history") { Live.sessions.isEmpty() && Live.history.size == 2 }
    }

    @Test fun closedChatsPageAndSearch() {
        start()
        // A page size of 3 makes the five closed chats load in pages of 3 and 2.
        server.pageSize = 3
        try {
            (1..5).forEach { visitor("V$it", "order number $it please") }
            waitFor("five chats") { Live.sessions.size == 5 }
            Live.endAllChats()
            click("Closed")
            waitFor("all pages") { Live.history.size == 5 && !Live.historyMore }
            // "or" alone must finish searching with no hits.
            rule.onNode(hasSetTextAction()).performTextInput("or")
            waitFor("idle") { !Live.searching }
            assertTrue(Live.searchHits.isEmpty())
            // Appended to "or", the field reads "order number 4", which matches only V4's message.
            rule.onNode(hasSetTextAction()).performTextInput("der number 4")
            shows("order number 4 please")
            assertEquals(listOf("V4"), Live.searchHits.map { it.item.label })
        } finally { server.pageSize = 20 }
    }

    @Test fun visitorsComeAndGoAndAChatStartsWithOne() {
        start()
        // Gus and Bob connect without writing, so they appear as visitors only.
        val gone = visitor("Gus")
        val sid = visitor("Bob")
        click("Visitors")
        shows("Gus")
        Stub.post("/visitor/leave.php", JSONObject().put("sid", gone))
        waitFor("Gus left") { !Live.visitors.containsKey(gone) }
        click("Bob")
        // Bob has no chat yet. The first message sent from here must start one assigned to Mia.
        shows("Start a chat with this visitor…")
        type("Hello Bob")
        rule.onNodeWithContentDescription("Send").performClick()
        waitFor("chat started") { Live.sessions[sid]?.assignedAdminId == me.id }
        assertEquals("Hello Bob", inbox(sid).getJSONObject(0).getString("message"))
    }

    @Test fun banAndUnbanTheVisitorsIp() {
        start()
        val sid = visitor("Ann", "spam spam")
        click("Ann")
        // The ban message and the banned map key both use the IP as cleanIp returns it.
        val ip = cleanIp(Live.sessions[sid]!!.ip)
        menu(); click("Ban IP…")
        click("Ban")
        shows("$ip banned.")
        assertTrue(Live.banned[ip] == true)
        menu(); click("Unban IP")
        waitFor("unbanned") { Live.banned[ip] == null }
    }

    @Test fun aFileGoesOutAfterARetryAndAFailedOneCanBeDiscarded() {
        start()
        val sid = visitor("Ann", "send me the invoice")
        click("Ann")
        // 150,000 bytes whose values wrap as toByte() overflows; for example, index 200 gives -56.
        val uri = pickable("invoice.pdf", ByteArray(150_000) { it.toByte() })
        // Opens the attach picker and answers it with the same file each time.
        fun attach() {
            rule.onNodeWithContentDescription("Attach").performClick()
            answerPicker(Intent().setData(uri))
        }
        synchronized(server) { server.conns.filter { it.account == me }.forEach { it.ws.close(1000, "drop") } }
        waitFor("offline") { Live.conn == ConnState.OFF }
        // A file attached while offline stays unsent, with Retry and Discard offered.
        attach()
        shows("Not sent")
        waitFor("back online") { ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); Live.conn == ConnState.ONLINE }
        click("Retry")
        // The retried file counts as delivered once a file entry has a URL and no clientId left.
        waitFor("delivered") { Live.transcript.any { it.msgType == "file" && it.fileUrl != null && it.clientId == null } }
        assertEquals("file", inbox(sid).getJSONObject(0).getString("msg_type"))
        synchronized(server) { server.conns.filter { it.account == me }.forEach { it.ws.close(1000, "drop") } }
        waitFor("offline") { Live.conn == ConnState.OFF }
        attach()
        click("Discard")
        // Discard must leave no entries that still have a clientId.
        waitFor("discarded") { Live.transcript.none { it.clientId != null } }
    }

    @Test fun aNotificationTapOpensThatChat() {
        start()
        val sid = visitor("Ann", "Hello from the notification")
        waitFor("chat listed") { Live.sessions.containsKey(sid) }
        // Posts the notification directly; it must be the only one present.
        Notif.show(rule.activity, "message", sid, "Ann", "Hello from the notification")
        val n = shadowOf(rule.activity.getSystemService(NotificationManager::class.java)).allNotifications.single()
        tap(n.contentIntent)
        waitFor("transcript") { Live.openSid == sid && Live.transcript.isNotEmpty() }
        shows("Hello from the notification")
    }
}
