/*
 * Drives end-to-end call scenarios under Robolectric: Mia signs in to the app, while a Peer for
 * Bob (and once Cat) exchanges JSON frames with the test server, and each test checks call state,
 * screen text and notifications. The helpers build on each other. meAndBob sets the account that
 * ring, chatWith and the end matcher address. ring and connect script Bob's half of the
 * signalling. press and answerAsk act on the Compose call screen and the permission prompt, and
 * push feeds FCM data messages straight into PushService. The @Before step answers the launch
 * prompt first, so lastAsk already holds that request when a test body starts.
 */
package com.obrinex.app

import android.Manifest.permission.CAMERA
import android.Manifest.permission.POST_NOTIFICATIONS
import android.Manifest.permission.RECORD_AUDIO
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import com.google.firebase.messaging.RemoteMessage
import com.obrinex.stub.Account
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** Voice and video calls between Mia (the app) and Bob (a second phone the test drives), and pushes. */
class CallTest : AppTest() {
    /**
     * Mia's account. It is set by meAndBob or directly in the push tests, and chatWith and ring
     * read it as the target, so they must run after it is set.
     */
    private lateinit var me: Account
    /**
     * The handle is the lowercased name followed by the account id; for example, "Bob" with id 12
     * becomes "bob12".
     */
    private fun person(name: String) = Stub.account(name).apply { handle = name.lowercase() + id }
    /**
     * A getter, so each use builds a fresh shadow from the current rule.activity rather than one
     * captured once.
     */
    private val nm get() = shadowOf(rule.activity.getSystemService(NotificationManager::class.java))
    /**
     * Grants at the application level with no prompt. answerAsk uses it on the accepting path
     * before it delivers the result.
     */
    private fun grant(vararg p: String) = shadowOf(rule.activity.application).grantPermissions(*p)
    /**
     * Signs Mia in before Bob's Peer exists and returns only Bob; setting me is a side effect that
     * later helpers depend on.
     */
    private fun meAndBob(): Peer { me = person("Mia"); signIn(me); return Peer(person("Bob")) }
    /**
     * Each poll runs the main looper for up to 500 ms, so delayed posts after a call ends get to
     * run. It succeeds once the state is back to IDLE.
     */
    private fun idle() = waitFor("idle") { ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS); Call.state == CallState.IDLE }
    /**
     * Matcher for a vc_call_end frame: both call_id and reason must be equal. optString does not
     * throw when a key is missing.
     */
    private fun end(id: String, reason: String): (JSONObject) -> Boolean = { it.optString("call_id") == id && it.optString("reason") == reason }

    /** Bob writes; Mia opens the chat with him. */
    private fun chatWith(bob: Peer) {
        // Bob's text creates the conversation, and that same text is then clicked in the chat list
        // to open it.
        bob.send("vc_send", "client_id" to "c1", "kind" to "text", "to_profile_id" to me.id, "text" to "Call me")
        click("Chats"); click("Call me")
        waitFor("chat") { Vc.chatPeer?.id == bob.a.id }
    }
    /** Bob rings Mia, and the server has the call. */
    private fun Peer.ring(): String = ("k" + System.nanoTime()).also { id ->
        send("vc_call_start", "call_id" to id, "media" to "audio", "to_profile_id" to me.id)
        expect("vc_call_ringing") { it.getString("call_id") == id }
    }
    /**
     * A minimal SDP with one audio m-line, plus a second video m-line when video is true. Each
     * line ends in CRLF as SDP requires.
     */
    private fun sdp(type: String, video: Boolean) = JSONObject().put("type", type)
        .put("sdp", "v=0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 96\r\n" + if (video) "m=video 9 UDP/TLS/RTP/SAVPF 96\r\n" else "")
    /** Mia accepted Bob's call: Bob offers, Mia answers, the call connects. */
    private fun Peer.connect(id: String) {
        // The order is fixed: Mia's accept reaches Bob, then Bob sends his offer, then Mia's
        // answer comes back, and only after that is ACTIVE expected.
        expect("vc_call_accepted") { it.getString("call_id") == id }
        send("vc_call_signal", "call_id" to id, "sdp" to sdp("offer", true))
        // Matches on the nested sdp type, so vc_call_signal frames without an sdp object are
        // skipped.
        expect("vc_call_signal") { it.optJSONObject("sdp")?.optString("type") == "answer" }
        waitFor("connected") { Call.state == CallState.ACTIVE }
    }
    private fun push(vararg kv: Pair<String, String>) {
        // setupService runs the service's lifecycle, then onMessageReceived is called directly
        // with a data-only message. The builder's argument is just the message's destination.
        Robolectric.setupService(PushService::class.java).onMessageReceived(RemoteMessage.Builder("obrinex@fcm").setData(mapOf(*kv)).build())
        // Runs queued main-thread work, so any notification the handler posts exists before the
        // caller looks it up.
        ShadowLooper.idleMainLooper()
    }
    /** The call screen's round buttons: the label sits under the button. */
    private fun press(label: String) {
        // Waits for the node to exist before clicking, because onNodeWithContentDescription fails
        // at once when no node matches.
        waitFor("\"$label\" button") { rule.onAllNodes(hasContentDescription(label)).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription(label).performClick()
    }
    /**
     * Yields null when there is no notification or no title, so assertEquals reports a mismatch
     * instead of throwing.
     */
    private fun title(n: Notification?) = n?.extras?.getCharSequence(Notification.EXTRA_TITLE)?.toString()
    /**
     * The last request this helper answered. It is compared by identity, so one request object is
     * never answered twice.
     */
    private var lastAsk: Any? = null
    /** Answers the app's next prompt, for exactly [p], as the user would: granting or refusing them all. */
    private fun answerAsk(ok: Boolean, vararg p: String) {
        val a = shadowOf(rule.activity)
        // Needs a new request object whose list equals p in order. For example, the second
        // RECORD_AUDIO prompt after a refusal is matched only because it is a different object
        // from lastAsk.
        waitFor("${p.toList()} asked for") { a.lastRequestedPermission?.takeIf { it !== lastAsk }?.requestedPermissions?.toList() == p.toList() }
        lastAsk = a.lastRequestedPermission
        // Grants before the result is delivered, so any permission check the app makes while
        // handling the result already reads granted.
        if (ok) grant(*p)
        // One entry per requested permission: all granted or all denied.
        val result = IntArray(p.size) { if (ok) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
        // Hands back the result as the system permission activity would, carrying the names and
        // results extras, and does it on the idle UI thread.
        rule.runOnIdle { a.receiveResult(a.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", arrayOf(*p))
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", result)) }
    }
    /** The prompt at launch: calls ring through notifications. */
    @Before fun allowNotifications() = answerAsk(true, POST_NOTIFICATIONS)

    @Test fun placeAVoiceCallAndAVideoCall() {
        val bob = meAndBob()
        // The camera is granted up front, so only the microphone is ever prompted for here.
        grant(CAMERA)
        chatWith(bob)
        press("Voice call")
        // The microphone is refused, so no call starts and the state stays IDLE.
        answerAsk(false, RECORD_AUDIO)
        shows("Obrinex needs the microphone to make calls.")
        assertEquals(CallState.IDLE, Call.state)
        // The first pass is voice and the second is video. The microphone prompt is answered only
        // on the voice pass, because it is granted from then on.
        for (video in listOf(false, true)) {
            press(if (video) "Video call" else "Voice call")
            if (!video) answerAsk(true, RECORD_AUDIO)   // granted: the call goes out
            // The ring frame reaching Bob carries the call id the app chose and the media type of
            // the call.
            val ring = bob.expect("vc_call_ring")
            val id = ring.getString("call_id")
            assertEquals(if (video) "video" else "audio", ring.getString("media"))
            // Only after Bob reports alerting is Ringing… expected on Mia's screen.
            bob.send("vc_call_alerting", "call_id" to id)
            shows("Ringing…")
            bob.send("vc_call_accept", "call_id" to id)
            // Once Bob accepts, the app is the offerer: its first signal that carries an sdp must
            // be of type offer.
            val offer = bob.expect("vc_call_signal") { it.has("sdp") }.getJSONObject("sdp")
            assertEquals("offer", offer.getString("type"))
            bob.send("vc_call_signal", "call_id" to id, "sdp" to sdp("answer", video))
            waitFor("connected") { Call.state == CallState.ACTIVE }
            shows("0:0")
            // camOn follows the kind of call placed: false on the voice pass, true on the video
            // pass.
            assertEquals(video, Call.camOn)
            press("Hang up")
            shows("Call ended")
            bob.expect("vc_call_end", end(id, "ended"))
            // Waits for IDLE, so the video pass does not start while the voice call is still
            // tearing down.
            idle()
        }
    }

    @Test fun receiveACallAskingForTheMicrophoneFirstThenDeclineAnother() {
        val bob = meAndBob()
        val id = bob.ring()
        shows("Incoming voice call")
        bob.expect("vc_call_alerting")
        press("Accept")
        // The microphone is refused at Accept. The call must stay INCOMING and keep its screen, so
        // Accept can be pressed again.
        answerAsk(false, RECORD_AUDIO)
        shows("Obrinex needs the microphone to answer calls.")   // on the call screen
        assertEquals(CallState.INCOMING, Call.state)
        // Granted silently this time, so the second Accept goes through with no prompt.
        grant(RECORD_AUDIO)
        press("Accept")
        bob.connect(id)
        bob.send("vc_call_hangup", "call_id" to id)
        shows("Call ended")
        idle()
        // A fresh ring with a new id. Declining it must send vc_call_end with reason declined.
        val id2 = bob.ring()
        press("Decline")
        bob.expect("vc_call_end", end(id2, "declined"))
        shows("Call declined")
    }

    @Test fun unansweredCallsEndAsNoAnswerAndMissed() {
        val bob = meAndBob()
        grant(RECORD_AUDIO)
        chatWith(bob)
        // A 300 ms ring timeout lets unanswered calls end quickly. The finally block restores 35 s
        // for the tests that follow.
        server.ringTimeoutMs = 300
        try {
            press("Voice call")
            bob.expect("vc_call_ring")
            // Mia's outgoing call ends unanswered on the short timeout.
            shows("No answer")
            idle()
            // Bob's call to Mia also runs out, and Mia's side must show it as missed.
            bob.ring()
            shows("Missed call")
        } finally { server.ringTimeoutMs = 35_000 }
    }

    @Test fun callingSomeoneInAnotherCallIsBusy() {
        val bob = meAndBob()
        val cat = Peer(person("Cat"))
        grant(RECORD_AUDIO)
        chatWith(bob)
        // Cat calls Bob first, so Bob is already in a call when Mia tries him.
        cat.send("vc_call_start", "call_id" to "cat-bob", "media" to "audio", "to_profile_id" to bob.a.id)
        bob.expect("vc_call_ring")
        press("Voice call")
        shows("Busy")
    }

    @Test fun muteSpeakerCameraAndSwitchMidCall() {
        val bob = meAndBob()
        // Both permissions are granted, so turning video on mid-call raises no prompt.
        grant(RECORD_AUDIO, CAMERA)
        val id = bob.ring()
        press("Accept")
        bob.connect(id)
        press("Mute")
        waitFor("muted") { Call.muted }
        text("Unmute").assertExists()
        press("Speaker")
        waitFor("speaker") { Call.speaker }
        press("Video")
        // Turning video on must send Bob a signal with video true. optBoolean gives false for
        // frames without the flag, so those are skipped.
        bob.expect("vc_call_signal") { it.optBoolean("video") }
        press("Switch camera")
        waitFor("back camera") { !Call.frontCam }
        press("Video")
        // The has check comes first, so a frame that lacks the flag is not taken as video off.
        bob.expect("vc_call_signal") { it.has("video") && !it.getBoolean("video") }
        assertEquals(false, Call.camOn)
        // Bob turning his camera on must show up as remoteVideo on Mia's side.
        bob.send("vc_call_signal", "call_id" to id, "video" to true)
        waitFor("their camera") { Call.remoteVideo }
    }

    @Test fun theIncomingCallNotificationAnswersAndDeclinesAlsoWhenNotConnected() {
        val bob = meAndBob()
        grant(RECORD_AUDIO)
        // Dropping the activity to CREATED puts the app in the background, so the call has to
        // arrive as a notification.
        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED)   // in the background
        val id = bob.ring()
        waitFor("call notification") { nm.getNotification(id, 3) != null }
        // Taps the notification's Answer action. The accept must reach Bob and the notification
        // must then be removed.
        tap(nm.getNotification(id, 3).actions.single { it.title == "Answer" }.actionIntent)
        bob.expect("vc_call_accepted")
        assertNull(nm.getNotification(id, 3))
        bob.send("vc_call_hangup", "call_id" to id)
        idle()
        // After the 5 s background stop the socket is closed: a pushed call's Answer is sent once
        // the app is back online.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS)
        waitFor("offline") { Live.ws == null }
        val id1 = bob.ring()
        // Delivers the ring as an FCM push while offline. sent_at is the current time, unlike the
        // minute-old push in eachPushKindReachesItsNotification, which posts nothing.
        push("kind" to "vc_call", "call_id" to id1, "title" to "Bob", "media" to "audio", "sent_at" to "${System.currentTimeMillis()}")
        tap(nm.getNotification(id1, 3).actions.single { it.title == "Answer" }.actionIntent)
        // Resuming the activity brings the app back online, so the Answer tapped while offline can
        // reach Bob before connect's expectations.
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        bob.connect(id1)
        bob.send("vc_call_hangup", "call_id" to id1)
        idle()
        // The process is gone; only the stored session is left when FCM delivers the next ring.
        FreshApp.newProcess()
        val id2 = bob.ring()
        push("kind" to "vc_call", "call_id" to id2, "title" to "Bob", "media" to "audio", "sent_at" to "${System.currentTimeMillis()}")
        bob.expect("vc_call_alerting") { it.getString("call_id") == id2 }   // the HTTP call alert
        assertEquals("Bob", title(nm.getNotification(id2, 3)))
        // Fires the Decline PendingIntent directly, with the activity not involved.
        nm.getNotification(id2, 3).actions.single { it.title == "Decline" }.actionIntent.send()
        bob.expect("vc_call_end", end(id2, "declined"))
        assertNull(nm.getNotification(id2, 3))
    }

    @Test fun hangUpFromTheOngoingCallNotification() {
        val bob = meAndBob()
        grant(RECORD_AUDIO)
        val id = bob.ring()
        press("Accept")
        bob.connect(id)
        // Connecting must have started CallService. The test takes that start intent and builds
        // the service from it, because Robolectric only records started services.
        val started = shadowOf(rule.activity.application).nextStartedService
        assertEquals(CallService::class.java.name, started.component!!.className)
        // create followed by startCommand lets the service post its foreground notification, which
        // is then read from the shadow.
        val svc = Robolectric.buildService(CallService::class.java, started).create().startCommand(0, 1).get()
        val n = shadowOf(svc).lastForegroundNotification
        assertEquals("Bob", title(n))
        // The notification's Hang up action must end the call with reason ended, just as the
        // in-call button does.
        n.actions.single { it.title == "Hang up" }.actionIntent.send()
        bob.expect("vc_call_end", end(id, "ended"))
        shows("Call ended")
    }

    @Test fun eachPushKindReachesItsNotification() {
        me = person("Mia"); signIn(me)
        // Calls onNewToken directly; the token must then appear on Mia's server account.
        Robolectric.setupService(PushService::class.java).onNewToken("fcm-token-1")
        waitFor("token sent") { me.pushToken == "fcm-token-1" }
        // A vc_message push is tagged vc plus the conversation id, here "vc7".
        push("kind" to "vc_message", "conversation_id" to "7", "title" to "Bob", "body" to "Hi")
        assertEquals("Bob", title(nm.getNotification("vc7", 2)))
        // A message push is tagged chat plus its sid, here "chats1".
        push("kind" to "message", "sid" to "s1", "title" to "Ann", "body" to "Hello")
        assertEquals("Ann", title(nm.getNotification("chats1", 1)))
        // A message without a sid and a call push whose sent_at is 60 s old post nothing, so the
        // count stays at the two earlier notifications.
        push("kind" to "message", "title" to "No sid")
        push("kind" to "vc_call", "call_id" to "old", "sent_at" to "${System.currentTimeMillis() - 60_000}")
        assertEquals(2, nm.allNotifications.size)
        push("kind" to "vc_call", "call_id" to "c2", "title" to "Cat", "sent_at" to "${System.currentTimeMillis()}")
        assertNotNull(nm.getNotification("c2", 3))
        // vc_call_cancel must remove the ringing notification for that call id.
        push("kind" to "vc_call_cancel", "call_id" to "c2")
        assertNull(nm.getNotification("c2", 3))
    }

    @Test fun theSignedOutPushSignsOutOnlyWithThisPhonesTokenHint() {
        me = person("Mia"); signIn(me)
        // A hint that does not match this phone's must leave the session signed in.
        push("kind" to "app_signed_out", "token_hint" to "0123456789abcdef", "body" to "Signed in on a tablet.")
        assertNotNull(Live.session)
        // The matching hint is the first 16 hex characters of the SHA-256 of the session token.
        // "%02x" keeps leading zeros, so bytes 0x0a and 0xff become "0aff", two characters per
        // byte.
        val hint = java.security.MessageDigest.getInstance("SHA-256").digest(Live.session!!.token.toByteArray())
            .joinToString("") { "%02x".format(it) }.take(16)
        push("kind" to "app_signed_out", "token_hint" to hint, "body" to "Signed in on a tablet.")
        shows("Signed in on a tablet.")
        assertNull(Live.session)
        assertEquals("Signed out", title(nm.getNotification("account", 4)))
    }
}
