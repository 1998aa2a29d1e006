/*
 * Exercises the chat screens through Compose under Robolectric. Peers such as Bob send frames to
 * the test server while the signed-in Mia acts in the UI. The helpers set up state in order: start
 * signs Mia in and opens Chats, say makes a Peer write to her, send replaces the text in the input
 * and presses Send, and chatWithBob combines these to open a chat holding one incoming message.
 * Assertions check visible text alongside fields of Vc and Live. Tests that change server.pageSize
 * restore it in finally.
 */
package com.obrinex.app

import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.util.Base64
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import com.obrinex.stub.Account
import java.io.ByteArrayOutputStream
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/** Obrinex conversations: the list, the chat screen and its message menu. */
class ChatTest : AppTest() {
    /**
     * Mia. It must be set, by start or by the test itself, before any Peer.say, because say
     * addresses me.id.
     */
    private lateinit var me: Account
    private fun person(name: String) = Stub.account(name).apply { handle = name.lowercase() + id }
    private fun start() { me = person("Mia"); signIn(me); click("Chats") }
    /**
     * A fresh client_id per call, so several says in one test never share one.
     */
    private fun Peer.say(text: String) = send("vc_send", "client_id" to "c" + System.nanoTime(), "kind" to "text", "to_profile_id" to me.id, "text" to text)
    /**
     * Replacement rather than input, so it works whether the field is empty or already holds text,
     * as it does after Edit.
     */
    private fun send(text: String) { rule.onNode(hasSetTextAction()).performTextReplacement(text); rule.onNodeWithContentDescription("Send").performClick() }
    /**
     * The !! throws when no chat is open or its conversation is not loaded.
     */
    private fun conv() = Vc.conversations[Vc.chatConvId]!!

    /** Bob writes first; the chat with him is open. */
    private fun chatWithBob(): Peer {
        start()
        val bob = Peer(person("Bob"))
        bob.say("Hi Mia")
        click("Hi Mia")
        shows("Hi Mia")
        // Waits for an open conversation with its messages loaded, not just for the text to appear
        // on screen.
        waitFor("chat open") { Vc.chatConvId != null && Vc.messages.isNotEmpty() }
        return bob
    }

    @Test fun chatsPageAndMessagesAreSearchable() {
        me = person("Mia")
        // Five peers write before Mia signs in, so the whole list has to come from the server.
        val peers = (1..5).map { Peer(person("P$it")) }
        peers.forEach { it.say("hello from ${it.a.name}") }
        // A page size of 3 splits the five conversations into pages of 3 and 2. The wait checks
        // that both pages arrived and hasMore ended false.
        server.pageSize = 3
        try {
            signIn(me); click("Chats")
            waitFor("all pages") { Vc.conversations.size == 5 && !Vc.hasMore }
        } finally { server.pageSize = 20 }
        peers[2].say("pineapple pizza?")
        shows("pineapple pizza?")
        // Typing into the search field must give exactly one message hit.
        rule.onNode(hasSetTextAction()).performTextInput("pineapple")
        waitFor("a hit") { Vc.msgHits.size == 1 }
        // Excludes any node with a set-text action, so the click lands on the result, not the
        // field.
        rule.onNode(androidx.compose.ui.test.hasText("pineapple pizza?") and !hasSetTextAction()).performClick()
        waitFor("its chat") { Vc.chatPeer?.id == peers[2].a.id }
    }

    @Test fun aDropWhileOlderMessagesLoadDoesNotDoubleTheReload() {
        start()
        val bob = Peer(person("Bob"))
        // 45 messages, enough that scrolling to the top asks for older ones.
        repeat(45) { bob.say("m$it") }
        click("m44")
        // Reads Vc's private loadingOlder flag by reflection, so the test can wait until no
        // older-page load is running.
        val older = FreshApp.field(Vc, "loadingOlder")
        waitFor("a page shown") { !Vc.messagesLoading && older.get(Vc) == false }
        // Scrolling up asks for older messages; the socket drops before the answer.
        synchronized(server) {
            rule.onNode(hasScrollToIndexAction()).performScrollToIndex(0)
            rule.waitForIdle()
            server.conns.filter { it.account == me }.forEach { it.ws.close(1000, "drop") }
        }
        // After the reconnect, the list must hold every message exactly once: m0 to m44 in order,
        // with no more pages left.
        waitFor("reloaded") { ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); Vc.ready && !Vc.messagesLoading && !Vc.messagesMore }
        assertEquals((0..44).map { "m$it" }, Vc.messages.map { it.text })
    }

    /**
     * Native graphics mode, so the Bitmap created and compressed below produces real PNG bytes.
     */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) fun sendTextPhotoAndFileButNotEmptyText() {
        val bob = chatWithBob()
        // With the field empty, Send is disabled.
        rule.onNodeWithContentDescription("Send").assertIsNotEnabled()
        send("Hello Bob")
        bob.expect("vc_message") { it.getJSONObject("message").optString("text") == "Hello Bob" }
        rule.onNodeWithContentDescription("Camera").performClick()
        click("Choose from gallery")
        // A 40×30 PNG picked from the gallery must go out as a photo message.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        answerPicker(Intent().setData(pickable("cat.png", png.toByteArray())))
        bob.expect("vc_message") { it.getJSONObject("message").optString("kind") == "photo" }
        rule.onNodeWithContentDescription("Attach").performClick()
        // A 200,000-byte file must go out as a file message whose text is JSON holding that size.
        answerPicker(Intent().setData(pickable("notes.txt", ByteArray(200_000) { 7 })))
        val f = bob.expect("vc_message") { it.getJSONObject("message").optString("kind") == "file" }.getJSONObject("message")
        assertEquals(200_000, JSONObject(f.getString("text")).getLong("size"))
    }

    @Test fun receiveAndOpenAFile() {
        val bob = chatWithBob()
        // Bob's upload runs in three steps: begin, answered by vc_file_ready with an upload_id;
        // one chunk of the 5 bytes "%PDF!", answered by vc_file_ack; then end.
        bob.send("vc_file_begin", "client_id" to "f1", "name" to "menu.pdf", "size" to 5, "mime" to "application/pdf", "conversation_id" to Vc.chatConvId)
        val up = bob.expect("vc_file_ready").getString("upload_id")
        bob.send("vc_file_chunk", "upload_id" to up, "data" to Base64.encodeToString("%PDF!".toByteArray(), Base64.NO_WRAP))
        bob.expect("vc_file_ack")
        bob.send("vc_file_end", "upload_id" to up)
        shows("Tap to open")
        click("menu.pdf")
        // Opening the file must launch a chooser whose inner intent carries the file's mime type.
        val chooser = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("application/pdf", (chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.type)
    }

    @Test fun editCopyDeleteForMeAndUnsend() {
        val bob = chatWithBob()
        send("first try")
        // The message has an id only once the server has it. The long-press actions below are used
        // after that.
        waitFor("sent") { Vc.messages.last().id != null }
        text("first try").performTouchInput { longClick() }
        click("Copy")
        // Copy must put the message text on the clipboard as the first clip item.
        assertEquals("first try", rule.activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
        text("first try").performTouchInput { longClick() }
        click("Edit")
        send("second try")
        bob.expect("vc_message_updated") { it.getJSONObject("message").optString("text") == "second try" }
        // After the edit reaches Bob, the message carries the edited label.
        shows("edited")
        text("second try").performTouchInput { longClick() }
        click("Delete for everyone")
        shows("Message deleted")
        // Delete for me on Bob's message must remove it from Vc.messages.
        text("Hi Mia").performTouchInput { longClick() }
        click("Delete for me")
        waitFor("hidden") { Vc.messages.none { it.text == "Hi Mia" } }
    }

    @Test fun retryAndDiscardFailedSends() {
        val bob = chatWithBob()
        // Closes every server connection of Mia's while holding the server lock.
        synchronized(server) { server.conns.filter { it.account == me }.forEach { it.ws.close(1000, "drop") } }
        waitFor("offline") { Live.conn == ConnState.OFF }
        send("are you there?")
        // A message sent while offline stays in the list, marked as not sent.
        shows("Not sent · tap for options")
        // Runs the looper in 1 s steps, so delayed reconnect work can run.
        waitFor("online") { ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); Vc.ready }
        text("are you there?").performClick()
        click("Resend")
        bob.expect("vc_message") { it.getJSONObject("message").optString("text") == "are you there?" }
        // A second drop: this time the failed message is discarded and must leave the list.
        synchronized(server) { server.conns.filter { it.account == me }.forEach { it.ws.close(1000, "drop") } }
        waitFor("offline") { Live.conn == ConnState.OFF }
        send("never mind")
        text("never mind").performClick()
        click("Discard")
        waitFor("dropped") { Vc.messages.none { it.text == "never mind" } }
    }

    @Test fun typingAndTicks() {
        val bob = chatWithBob()
        val cid = Vc.chatConvId!!
        bob.send("vc_typing", "conversation_id" to cid)
        shows("typing…")
        send("ping")
        waitFor("sent") { Vc.messages.last().id != null }
        shows("Sent")
        val id = Vc.messages.last().id
        // The tick goes from Sent to Delivered to Read as Bob reports up to this message's id.
        bob.send("vc_delivered", "conversation_id" to cid, "up_to_id" to id)
        shows("Delivered")
        bob.send("vc_read", "conversation_id" to cid, "up_to_id" to id)
        shows("Read")
        // Advances the Compose clock by 5 s, after which the typing… label must be gone.
        rule.mainClock.advanceTimeBy(5_000)
        waitFor("typing… gone") { rule.onAllNodes(hasText("typing…")).fetchSemanticsNodes().isEmpty() }
    }

    @Test fun muteAndClearAChat() {
        chatWithBob()
        menu(); click("Mute")
        // After Mute, the conversation's muted flag must be set and the same menu must offer
        // Unmute.
        waitFor("muted") { conv().muted }
        menu(); click("Clear chat")
        waitFor("cleared") { Vc.messages.isEmpty() }
        menu(); text("Unmute").assertExists()
    }

    @Test fun aMissedCallShowsInTheCallsLogWithABadge() {
        start()
        val bob = Peer(person("Bob"))
        bob.say("calling you")
        waitFor("chat") { Vc.conversations.isNotEmpty() }
        // Calls logged before the log was first read don't count: let its first read happen.
        waitFor("log read") { ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS); rule.activity.getSharedPreferences("obrinex_ui", 0).contains("vc_calls_seen_${Vc.myId()}") }
        // A short sleep, so the call below is logged after the log's first read.
        Thread.sleep(5)
        bob.send("vc_call_start", "call_id" to "k1", "media" to "audio", "to_profile_id" to me.id)
        shows("Incoming voice call")
        // Bob hangs up before Mia answers, so the call must count as missed.
        bob.send("vc_call_hangup", "call_id" to "k1")
        // The end text shows for 1.8 s; the log refreshes 0.4 s after the cache changes.
        waitFor("missed") { ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS); Call.state == CallState.IDLE && Vc.callsMissed == 1 }
        click("Calls")
        shows("↙ Incoming voice · Missed")
        // Opening the Calls tab must bring the missed count back to zero.
        waitFor("seen") { Vc.callsMissed == 0 }
    }

    @Test fun notificationTapsOpenTheConversationAndTheContacts() {
        val bob = chatWithBob()
        val cid = Vc.chatConvId!!
        // Leaves the chat, so the notification tap has to navigate back into it.
        Vc.back()
        // Posts notifications directly. The message notification is tagged vc plus the
        // conversation id.
        Notif.showVc(rule.activity, "vc_message", cid, "Bob", "Hi Mia")
        Notif.showVc(rule.activity, "vc_contact_request", 0, "Cat", "wants to add you")
        val nm = shadowOf(rule.activity.getSystemService(NotificationManager::class.java))
        tap(nm.getNotification("vc$cid", 2).contentIntent)
        waitFor("chat open") { Vc.nav.lastOrNull() == VcNav.Chat && Vc.chatConvId == cid }
        tap(nm.getNotification("vc_contact_request", 2).contentIntent)
        // The contact-request tap must leave nav empty and set HomeUi.vcSection to 1.
        waitFor("contacts") { Vc.nav.isEmpty() && HomeUi.vcSection == 1 }
    }
}
