/*
 * Feeds raw JSON frames to Live.handle and checks where each one lands: the vc frame changes Vc,
 * and visitor frames change Live.visitors and Live.transcript. It also checks that tokenHint and
 * imageUrl are built from the session's token and base URL. Each test runs on a fresh app from
 * AppTest's rules, so no state carries over from one test to the next.
 */
package com.obrinex.app

import androidx.test.core.app.ApplicationProvider
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Live.handle routes each event to its owner, with the keys the models read (with the app's
 *  activity up, as Compose tests before and after it in this JVM expect). */
class LiveDispatchTest : AppTest() {

    @Test fun vcEventsGoToVcAndLiveEventsStayInLive() {
        // The vc_init_ok frame alone is enough for Vc.ready to turn true; no sign-in happens in
        // this test.
        Live.handle("""{"type":"vc_init_ok","me":{"vclient_id":5,"full_name":"Vi"}}""")
        assertTrue(Vc.ready)
        Live.handle("""{"type":"visitor_online","visitor":{"sid":"v1","visitor_name":"Ann"}}""")
        assertEquals("Ann", Live.visitors["v1"]?.label)
        Live.handle("""{"type":"visitor_offline","sid":"v1"}""")
        assertTrue(Live.visitors.isEmpty())
    }

    @Test fun ocrResultFillsTheTextOfTheVisitorsImage() {
        Live.init(ApplicationProvider.getApplicationContext())
        // The chat is opened first so that the image message for "v2" enters the transcript. The
        // ocr_result frame carries the same sid and msg_id, and the one transcript entry must then
        // hold its text.
        Live.openChat("v2", false)
        Live.handle("""{"type":"visitor_message","sid":"v2","msg_id":7,"msg_type":"image","path_url":"m/7.png"}""")
        Live.handle("""{"type":"ocr_result","sid":"v2","msg_id":7,"ocr_text":"ORDER 42"}""")
        assertEquals("ORDER 42", Live.transcript.single().ocrText)
    }

    @Test fun tokenHintIsTheTokensHashAndImageUrlJoinsWithOneSlash() {
        FreshApp.state(Live, "session").value = Session("tok-1", "site", 1, "N", "owner", "ws://h/ws/", "http://h/")
        val hex = MessageDigest.getInstance("SHA-256").digest("tok-1".toByteArray()).joinToString("") { "%02x".format(it) }
        assertEquals(hex.take(16), Live.tokenHint())
        assertEquals("http://h/media/x.png", Live.imageUrl("/media/x.png"))
    }
}
