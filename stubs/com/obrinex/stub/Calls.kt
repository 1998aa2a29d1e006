/* STAND-IN server, call part (see StandInServer.kt): signalling between two users' sockets, vc_call_*. */
package com.obrinex.stub

import java.time.Instant
import java.util.UUID
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

class CallRec(val id: String, val caller: Account, val callee: Account, val video: Boolean, var callerConn: Conn) {
    var calleeConn: Conn? = null
    var acceptedAt = 0L
    var timeout: ScheduledFuture<*>? = null
}

class Calls(private val srv: StandInServer) {
    val active = LinkedHashMap<String, CallRec>()

    private fun ice() = JSONArray()
        .put(JSONObject().put("urls", JSONArray().put("stun:stun.standin.local:3478")))
        .put(JSONObject().put("urls", JSONArray().put("turn:turn.standin.local:3478")).put("username", "standin")
            .put("credential", UUID.randomUUID().toString()))

    private fun busy(a: Account) = active.values.any { it.caller == a || it.callee == a }
    private fun end(id: String, reason: String) = frame("vc_call_end").put("call_id", id).put("reason", reason)

    fun handle(c: Conn, a: Account, d: JSONObject) {
        val id = d.optString("call_id")
        if (d.optString("type") == "vc_call_start") return start(c, a, d, id)
        val call = active[id] ?: return
        val calleeSide = a == call.callee
        when (d.optString("type")) {
            "vc_call_alerting" -> if (calleeSide) srv.send(call.callerConn, frame("vc_call_alerting").put("call_id", id))
            "vc_call_accept" -> if (calleeSide && call.calleeConn == null) {
                call.calleeConn = c
                call.acceptedAt = Instant.now().toEpochMilli()
                call.timeout?.cancel(false)
                srv.send(c, frame("vc_call_accept_ok").put("call_id", id).put("ice_servers", ice()))
                srv.send(call.callerConn, frame("vc_call_accepted").put("call_id", id))
                srv.toUser(a, end(id, "answered_elsewhere"), except = c)
            }
            "vc_call_signal" -> (if (calleeSide) call.callerConn else call.calleeConn)?.let { srv.send(it, d) }
            "vc_call_decline" -> if (calleeSide && call.calleeConn == null) finish(call, "declined")
            "vc_call_hangup" -> finish(call, if (call.calleeConn != null) "ended" else if (calleeSide) "declined" else "cancelled")
            "vc_call_rejoin" -> {
                if (calleeSide) call.calleeConn = c else call.callerConn = c
                srv.send(c, frame("vc_call_rejoined").put("call_id", id))
                (if (calleeSide) call.callerConn else call.calleeConn)?.let { srv.send(it, frame("vc_call_rejoined").put("call_id", id)) }
            }
        }
    }

    private fun start(c: Conn, a: Account, d: JSONObject, id: String) {
        val conv = if (d.has("conversation_id")) srv.vc.conv(a, d.optLong("conversation_id")) else null
        val callee = conv?.peer(a) ?: srv.accounts.firstOrNull { it.id == d.optLong("to_profile_id") && it != a }
        if (callee == null || srv.vc.blocked(callee, a) || srv.vc.blocked(a, callee)) { srv.send(c, end(id, "gone")); return }
        val call = CallRec(id, a, callee, d.optString("media") == "video", c)
        if (busy(callee) || busy(a)) { srv.send(c, end(id, "busy")); line(call, "busy"); return }
        active[id] = call
        val convId = (conv ?: srv.vc.between(a, callee))?.id
        srv.send(c, frame("vc_call_ringing").put("call_id", id).put("ice_servers", ice()).put("conversation_id", convId))
        srv.toUser(callee, frame("vc_call_ring").put("call_id", id).put("conversation_id", convId)
            .put("from", srv.vc.profile(a, callee)).put("media", if (call.video) "video" else "audio"))
        call.timeout = srv.timers.schedule({
            synchronized(srv) { if (active[id] === call && call.calleeConn == null) finish(call, "missed") }
        }, srv.ringTimeoutMs, TimeUnit.MILLISECONDS)
    }

    /** The HTTP twin of vc_call_alerting, from a phone that rings while its socket is down. */
    fun alert(a: Account, id: String) {
        val call = active[id] ?: return
        if (a == call.callee) srv.send(call.callerConn, frame("vc_call_alerting").put("call_id", id))
    }

    private fun finish(call: CallRec, reason: String) {
        active.remove(call.id)
        call.timeout?.cancel(false)
        srv.toUser(call.caller, end(call.id, reason))
        srv.toUser(call.callee, end(call.id, reason))
        line(call, when (reason) { "ended" -> "done"; "declined" -> "declined"; else -> "missed" })
    }

    /** Writes the finished call into the two users' conversation, which feeds their call logs. */
    private fun line(call: CallRec, result: String) {
        val conv = srv.vc.chatOf(call.caller, call.callee)
        val secs = if (result == "done") (Instant.now().toEpochMilli() - call.acceptedAt) / 1000 else 0
        val text = JSONObject().put("call", result)
            .put("media", if (call.video) "video" else "audio").put("duration", secs).toString()
        srv.vc.post(null, call.caller, conv, Msg(srv.nextId(), conv, call.caller, "call", text, null, null), null)
    }
}
