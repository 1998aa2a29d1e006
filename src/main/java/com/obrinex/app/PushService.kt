/*
 * Receives Firebase push messages and routes each by its "kind" data field to Live, Call, VcApi
 * and Notif. A new token is sent through Live after Live.init. Each incoming message also calls
 * Live.init first and is dropped when there is no session. Sign-out, incoming-call and call-cancel
 * work is posted to the main looper; other "vc_" kinds and plain messages show their notification
 * on the thread that received the push.
 */
package com.obrinex.app

import android.os.Handler
import android.os.Looper
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class PushService : FirebaseMessagingService() {

    /**
     * Live.init is called before sending, so Live is set up even when this service is the first
     * thing to run.
     */
    override fun onNewToken(token: String) {
        Live.init(applicationContext)
        Live.sendPushToken(token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val d = message.data
        Live.init(applicationContext)
        if (Live.session == null) return
        // A missing kind counts as "message" and falls through to the sid-based notification at
        // the end.
        val kind = d["kind"] ?: "message"

        if (kind == "app_signed_out") {
            // A missing token_hint drops the push; an empty one is rejected by the check below.
            val hint = d["token_hint"] ?: return
            // Only sign out when the push targets this device's current token
            if (hint.isNotEmpty() && hint == Live.tokenHint()) {
                val text = d["body"] ?: "This account was signed in on another phone."
                val ctx = applicationContext
                Handler(Looper.getMainLooper()).post {
                    Live.logout(text)
                    Notif.showSignedOut(ctx, text)
                }
            }
            return
        }

        if (kind == "vc_call") {
            val id = d["call_id"] ?: return
            // A missing or unparsable sent_at gives 0, which skips the age check; a push sent
            // 50000 ms ago exceeds 45000 and is dropped.
            val sent = d["sent_at"]?.toLongOrNull() ?: 0L
            // Ignore call pushes that arrive too late to be answered
            if (sent > 0L && System.currentTimeMillis() - sent > 45000L) return
            val ctx = applicationContext
            Handler(Looper.getMainLooper()).post {
                // This busy check runs on the main thread when the posted block executes, not when
                // the push arrived.
                if (Call.isBusy) return@post
                Notif.showIncomingCall(
                    ctx,
                    id,
                    d["conversation_id"]?.toLongOrNull() ?: 0L,
                    d["title"] ?: "Chatdesk",
                    d["photo_url"]?.takeIf { it.isNotEmpty() },
                    d["media"] == "video",
                    false,
                )
            }
            // Call.isBusy is read again here, apart from the posted check, so the alert and the
            // notification can disagree.
            if (!Call.isBusy) VcApi.callAlertNow(id)
            return
        }

        if (kind == "vc_call_cancel") {
            val id = d["call_id"] ?: return
            val ctx = applicationContext
            Handler(Looper.getMainLooper()).post {
                Notif.cancelIncomingCall(ctx, id)
                Call.onCancelled(id)
            }
            return
        }

        if (kind.startsWith("vc_")) {
            Notif.showVc(
                applicationContext,
                kind,
                d["conversation_id"]?.toLongOrNull() ?: 0L,
                d["title"] ?: "Chatdesk",
                d["body"] ?: "",
            )
            return
        }

        // Messages without a sid are dropped; the kind passed below is the raw field, again
        // defaulting to "message".
        val sid = d["sid"] ?: return
        Notif.show(applicationContext, d["kind"] ?: "message", sid, d["title"] ?: "Chatdesk", d["body"] ?: "")
    }
}
