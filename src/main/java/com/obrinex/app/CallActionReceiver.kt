/*
 * Handles the Decline and Hangup actions from call notifications. Decline clears the incoming-call
 * notification and declines a matching incoming call through Call. When Vc is not ready, it opens
 * its own short-lived websocket to send the decline, and holds the broadcast open with goAsync
 * until that socket finishes.
 */
package com.obrinex.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/** Handles the Decline and Hangup actions from call notifications. */
class CallActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val app = context.applicationContext
        // Live is initialised first because declineOnOwnSocket reads Live.session.
        Live.init(app)
        val callId = intent.getStringExtra("call_id") ?: return
        when (intent.action) {
            ACTION_DECLINE -> {
                Notif.cancelIncomingCall(app, callId)
                if (Call.callId == callId && Call.state == CallState.INCOMING) Call.decline()
                // goAsync keeps the broadcast alive until pending.finish() runs inside
                // declineOnOwnSocket.
                if (!Vc.ready) declineOnOwnSocket(callId, goAsync())
            }
            // If the hangup is for a call other than the busy one, only the call service is
            // stopped.
            ACTION_HANGUP -> if (Call.callId == callId && Call.isBusy) Call.hangup() else CallService.stop(app)
        }
    }

    /** Open Live's websocket directly and send one decline, then close; gives up after 9 seconds. */
    private fun declineOnOwnSocket(callId: String, pending: PendingResult) {
        val session = Live.session
        if (session == null) { pending.finish(); return }
        // finish can be posted up to three times: after the decline, on close or failure, and by
        // the 9-second timeout. The compareAndSet lets only the first of these close the socket
        // and finish the broadcast.
        val done = AtomicBoolean(false)
        var socket: WebSocket? = null

        val finish = Runnable {
            if (!done.compareAndSet(false, true)) return@Runnable
            try { socket?.close(1000, "declined") } catch (_: Exception) {}
            pending.finish()
        }

        val handler = Handler(Looper.getMainLooper())
        socket = Api.http.newWebSocket(Request.Builder().url(session.wsUrl).build(), object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                webSocket.send(JSONObject().put("type", "vc_init").put("app_token", session.token).toString())
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                val msg = try { JSONObject(text) } catch (_: Exception) { return }
                // The decline is sent only after the server acknowledges vc_init.
                if (msg.optString("type") != "vc_init_ok") return
                webSocket.send(JSONObject().put("type", "vc_call_decline").put("call_id", callId).toString())
                // The 800 ms delay gives the decline time to go out before the socket is closed.
                handler.postDelayed(finish, 800)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                handler.post(finish)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                handler.post(finish)
            }
        })

        handler.postDelayed(finish, 9000)
    }

    companion object {
        const val ACTION_DECLINE = "com.obrinex.app.CALL_DECLINE"
        const val ACTION_HANGUP = "com.obrinex.app.CALL_HANGUP"
    }
}
