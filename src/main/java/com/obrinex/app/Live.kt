package com.obrinex.app

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.google.firebase.messaging.FirebaseMessaging
import java.security.MessageDigest
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

/** Calls [f] for each JSONObject element of the array, skipping elements that aren't objects. */
inline fun JSONArray.forEachObj(f: (JSONObject) -> Unit) {
    // Null and non-object elements are skipped silently.
    for (i in 0 until length()) optJSONObject(i)?.let(f)
}

/** Process-wide live state + the admin WebSocket. Compose observes the state fields directly.
 *  Socket callbacks that touch state are posted to the main thread. */
object Live {
    private lateinit var appCtx: Context

    // --- Auth / connection -------------------------------------------------------------
    var session by mutableStateOf<Session?>(null); private set
    /** Reason shown on the login screen after a forced sign-out. Cleared on successful login. */
    var loginNotice by mutableStateOf<String?>(null)
    var conn by mutableStateOf(ConnState.OFF); private set

    private val main = Handler(Looper.getMainLooper())
    internal var ws: WebSocket? = null
    internal var socketOpened = false    // the current socket reached onOpen
    private var wantOnline = false
    private var gotInitOk = false        // set when admin_init_ok arrives
    private var authFails = 0            // consecutive connects that died uninitialized
    private var retryMs = 2000L
    private val reconnectTask = Runnable { connect() }
    private val stopTask = Runnable { if (!Call.isBusy) disconnect() }

    // --- Chats -------------------------------------------------------------------------
    val sessions = mutableStateMapOf<String, ChatSession>()      // visitor session id -> session
    val visitors = mutableStateMapOf<String, Visitor>()
    val unread = mutableStateMapOf<String, Int>()
    val banned = mutableStateMapOf<String, Boolean>()
    /** Sessions whose new-chat sound just played; their next visitor message (consumed by
     *  `remove`) skips the message tick so the two sounds don't double up. */
    private val newChatSids = HashSet<String>()

    /** History (Closed tab) list, filled page by page. */
    val history = mutableStateListOf<HistoryItem>()
    var historyMore by mutableStateOf(false)   // more history pages exist
        private set
    var historyLoading by mutableStateOf(false)   // a request is in flight
        private set
    private var pendingHistoryReset = false   // first page of a (re)load -- clear the list on reply

    /** Search results for the Closed tab's search bar -- kept separate from `history`. */
    val searchHits = mutableStateListOf<SearchHit>()
    var searchQ by mutableStateOf("")
        private set
    var searching by mutableStateOf(false)   // a search_result is awaited
        private set
    var searchMore by mutableStateOf(false)  // deeper results exist -- `searchNext()` for more
        private set
    var openSid by mutableStateOf<String?>(null)   // opened Live chat
        private set
    /** True when [openSid] was opened from the Closed tab's History rather than the live list. */
    var openIsHistory by mutableStateOf(false)
        private set
    var openClosed by mutableStateOf(false)        // opened chat has ended
        private set
    var transcriptLoading by mutableStateOf(false)
        private set
    val transcript = mutableStateListOf<ChatMsg>()
    /* Recently opened/visible transcripts kept locally by visitor session id, LRU-bounded, so
       realtime messages for an unopened chat show at once when the operator taps it. */
    private val recent = object : LinkedHashMap<String, List<ChatMsg>>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, List<ChatMsg>>?) = size > RECENT_CHATS
    }
    private fun remember(sid: String, list: List<ChatMsg>) { recent[sid] = list.takeLast(RECENT_MSGS) }
    private fun rememberAdd(sid: String, m: ChatMsg) { recent[sid]?.let { recent[sid] = (it + m).takeLast(RECENT_MSGS) } }
    var notice by mutableStateOf<String?>(null)    // transient banner, e.g. "claim failed"
    private val noticeClear = Runnable { notice = null }

    fun ctx(): Context = appCtx

    /** True while the app is the visible UI. */
    var isForeground = false
        private set

    fun canObrinex(): Boolean = session?.ctype == "owner"

    // --- init --------------------------------------------------------------------------
    fun init(ctx: Context) {
        if (::appCtx.isInitialized) return
        appCtx = ctx.applicationContext
        Call.init(appCtx)
        session = TokenStore.load(appCtx)
        Sounds.init(appCtx)
        LiveFiles.cleanup(appCtx)
    }

    fun deviceName() = "${Build.MANUFACTURER} ${Build.MODEL}".trim()
    fun appVersion(): String = try {
        appCtx.packageManager.getPackageInfo(appCtx.packageName, 0).versionName ?: ""
    } catch (_: Exception) { "" }

    /** Resolve an image `path_url` against the app URL. */
    fun imageUrl(pathUrl: String): String {
        val base = session?.appUrl ?: "https://app.livedesk.example"
        return base.trimEnd('/') + "/" + pathUrl.trimStart('/')
    }

    /** The signed-in agent's admin id, or -1 when signed out. */
    fun myAdminId(): Long = session?.adminId ?: -1L

    fun showNotice(text: String) {
        notice = text
        main.removeCallbacks(noticeClear)
        main.postDelayed(noticeClear, 4000)
    }

    // --- Login / logout ----------------------------------------------------------------
    fun onLoggedIn(s: Session) {
        TokenStore.save(appCtx, s)
        loginNotice = null
        session = s
        authFails = 0
        foreground(true)
    }

    /** Short prefix (16 chars) derived from the SHA-256 of the current token. */
    fun tokenHint(): String {
        val t = session?.token ?: return ""
        val md = MessageDigest.getInstance("SHA-256").digest(t.toByteArray(Charsets.UTF_8))
        return md.joinToString("") { "%02x".format(it) }.take(16)
    }

    fun logout(reason: String? = null) {
        if (session != null && reason == null) Api.logout(session!!.token)
        TokenStore.clear(appCtx)
        Call.onLogout()
        wantOnline = false
        main.removeCallbacks(reconnectTask); main.removeCallbacks(stopTask)
        ws?.close(1000, "logout"); ws = null
        conn = ConnState.OFF
        session = null
        loginNotice = reason
        sessions.clear(); visitors.clear(); history.clear(); transcript.clear(); unread.clear(); banned.clear()
        recent.clear(); searchHits.clear(); searchQ = ""; searching = false; searchMore = false
        Vc.reset()
        SettingsUi.reset()
        LiveFiles.reset(appCtx)
        historyMore = false; openSid = null
    }

    // --- Foreground / background -------------------------------------------------------
    fun foreground(on: Boolean) {
        main.removeCallbacks(stopTask)
        isForeground = on
        if (on) {
            // App came to front: stay connected for as long as it's open.
            wantOnline = true
            Vc.onForeground()
            AppUpdate.check(appCtx)   // re-poll on every resume
            if (session != null && ws == null) connect()
        } else {
            // Backgrounded: disconnect after 5 s unless a call is in progress.
            main.postDelayed(stopTask, 5000)
        }
    }

    private fun disconnect() {
        wantOnline = false
        main.removeCallbacks(reconnectTask)
        ws?.close(1000, "background"); ws = null
        conn = ConnState.OFF
        // The close callback no longer matches `ws`, so dropped()'s bookkeeping is done here.
        Vc.onDisconnected()
        LiveFiles.onDisconnected()
    }

    // --- WebSocket lifecycle -----------------------------------------------------------
    private fun connect() {
        val s = session ?: return
        if (!wantOnline || ws != null) return
        if (AppUpdate.required != null) return   // an update is mandatory: no connection until
                                                 // retryAfterUpdate()
        if (s.siteKey.isEmpty()) { logout("Please sign in again."); return }
        Vc.loadCache(appCtx, s.adminId)
        conn = ConnState.CONNECTING
        gotInitOk = false
        socketOpened = false
        val req = Request.Builder().url(s.wsUrl).build()
        ws = Api.http.newWebSocket(req, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                main.post { if (ws === webSocket) socketOpened = true }
                val code = AppUpdate.code(appCtx)
                webSocket.send(JSONObject().put("type", "admin_init").put("site_key", s.siteKey)
                    .put("app_token", s.token).put("app_code", code).toString())
                webSocket.send(JSONObject().put("type", "vc_init").put("app_token", s.token)
                    .put("app_code", code).toString())
            }
            override fun onMessage(webSocket: WebSocket, text: String) {
                main.post { if (ws === webSocket) handle(text) }
            }
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
            }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                main.post { if (ws === webSocket) dropped() }
            }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                main.post { if (ws === webSocket) dropped() }
            }
        })
    }

    /* A live socket dropped (or never opened). Reconnect with backoff while we want to be
       online. A socket that opened but never got `admin_init_ok` counts as an auth failure;
       two in a row sign the user out. An initialized connection resets the count. */
    internal fun dropped() {
        val opened = socketOpened
        ws = null; conn = ConnState.OFF
        Vc.onDisconnected()
        LiveFiles.onDisconnected()
        // An update is required: reconnecting is retryAfterUpdate()'s job.
        if (session == null || !wantOnline || AppUpdate.required != null) return
        when {
            opened && !gotInitOk -> authFails++
            gotInitOk -> authFails = 0
        }
        if (authFails >= 2) { logout("You were signed out. Please sign in again."); return }
        main.removeCallbacks(reconnectTask)
        main.postDelayed(reconnectTask, retryMs)
        retryMs = (retryMs * 2).coerceAtMost(30000)
    }

    // --- Outgoing ----------------------------------------------------------------------
    private fun send(o: JSONObject): Boolean {
        val w = ws
        if (w == null || conn != ConnState.ONLINE) {
            showNotice("Not connected — trying to reconnect…")
            return false
        }
        return w.send(o.toString())
    }

    /** An app update is required: drop the socket and stay disconnected. */
    fun onUpdateRequired() {
        main.removeCallbacks(reconnectTask)
        val w = ws; ws = null
        conn = ConnState.OFF
        w?.close(1000, "update required")
    }

    /** Reset the reconnect state so the next connect is a clean first attempt, and reconnect
     *  if signed in and in the foreground. `connect()` itself refuses to run while
     *  `AppUpdate.required != null`. */
    fun retryAfterUpdate() {
        authFails = 0
        retryMs = 2000L
        if (session != null && isForeground) { wantOnline = true; connect() }
    }

    fun sendVc(o: JSONObject): Boolean = send(o)

    /** Same as sendVc, for the file-transfer events. */
    fun sendFileMsg(o: JSONObject): Boolean = send(o)

    /** Stage (or replace, by clientId) our own message in the open thread or recent cache. */
    fun putLocal(sid: String, m: ChatMsg) {
        if (sid == openSid) {
            val i = transcript.indexOfFirst { it.clientId != null && it.clientId == m.clientId }
            if (i >= 0) transcript[i] = m else transcript.add(m)
        } else {
            recent[sid]?.let { list ->
                recent[sid] = if (list.any { it.clientId == m.clientId })
                    list.map { if (it.clientId == m.clientId) m else it }
                else (list + m).takeLast(RECENT_MSGS)
            }
        }
    }

    /** Remove a staged message by clientId from the open thread and the recent cache. */
    fun dropLocal(sid: String, cid: String) {
        if (sid == openSid) transcript.removeAll { it.clientId == cid }
        recent[sid]?.let { recent[sid] = it.filter { m -> m.clientId != cid } }
    }

    // --- Call passthrough (messages OUT to the socket; incoming calls go via Call) ------
    fun sendCall(o: JSONObject): Boolean = ws?.send(o.toString()) ?: false

    /** A call ended while in the background: restart the 5 s background stop timer. */
    fun onCallOver() {
        if (!isForeground) {
            main.removeCallbacks(stopTask)
            main.postDelayed(stopTask, 5000)
        }
    }

    /** Re-send `vc_init` on demand. No effect if the socket isn't open. */
    fun sendVcInit() {
        val s = session ?: return
        ws?.send(JSONObject().put("type", "vc_init").put("app_token", s.token).toString())
    }

    // --- Chat actions (outgoing) --------------------------------------------------------
    fun openChat(sid: String, fromHistory: Boolean) {
        openSid = sid; openIsHistory = fromHistory; openClosed = fromHistory; transcript.clear()
        recent[sid]?.let { transcript.addAll(it) }
        transcriptLoading = true
        waitingStartChat = null          // a manual open supersedes any pending "start chat"
        Notif.cancel(appCtx, sid)
        unread.remove(sid)
        if (conn == ConnState.ONLINE) ws?.send(JSONObject().put("type", "admin_open_session").put("sid", sid).toString())
    }

    /** Open a chat from a tapped notification. */
    fun openFromNotification(sid: String) {
        if (session == null) return   // not logged in -- ignore stale notif
        openChat(sid, false)
    }

    /** Send the FCM device token to the server. */
    fun sendPushToken(token: String) {
        if (conn != ConnState.ONLINE) return
        ws?.send(JSONObject().put("type", "admin_push_token").put("fcm_token", token).toString())
    }

    /** Fetch the FCM token and send it. Best-effort. */
    private fun requestPushToken() {
        try {
            FirebaseMessaging.getInstance().token
                .addOnSuccessListener { t -> main.post { sendPushToken(t) } }
        } catch (_: Exception) {
            // Firebase not available
        }
    }

    fun closeChat() {
        // Keep the transcript in the local cache so a later reopen shows it immediately.
        openSid?.takeIf { transcript.isNotEmpty() }?.let { remember(it, transcript.toList()) }
        openSid = null
        transcript.clear(); waitingStartChat = null
    }

    fun banIp(ip: String, days: Int, reason: String) {
        send(JSONObject().put("type", "admin_ban_ip").put("ip_address", ip)
            .put("days", days).put("reason", reason.trim()))
    }

    fun unbanIp(ip: String) {
        send(JSONObject().put("type", "admin_unban_ip").put("ip_address", ip))
    }

    fun endAllChats() { send(JSONObject().put("type", "admin_end_all_chats")) }
    fun handbackAllChats() { send(JSONObject().put("type", "admin_handback_all_chats")) }

    fun claim(sid: String) {
        send(JSONObject().put("type", "admin_claim").put("sid", sid))
    }

    /** Give a claimed chat back to the waiting list. A refusal arrives as `handback_failed`. */
    fun handback(sid: String) {
        send(JSONObject().put("type", "admin_handback").put("sid", sid))
    }

    fun endChat(sid: String) {
        send(JSONObject().put("type", "admin_end_chat").put("sid", sid))
    }

    fun reply(sid: String, text: String): Boolean {
        val t = text.trim(); if (t.isEmpty()) return false
        return send(JSONObject().put("type", "admin_message").put("sid", sid).put("text", t))
    }

    /** Session id of a chat we asked to start; opened once its `new_session` arrives. */
    private var waitingStartChat: String? = null

    fun startChat(sid: String, text: String): Boolean {
        val t = text.trim(); if (t.isEmpty()) return false
        val ok = send(JSONObject().put("type", "admin_start_chat").put("sid", sid).put("text", t))
        if (ok) {
            openSid = sid; openIsHistory = false; openClosed = false
            transcript.clear(); transcriptLoading = true
            waitingStartChat = sid
        }
        return ok
    }

    /** One page of finished chats from the last 90 days. `reset = true` requests the first
     *  page and clears the local list when it arrives; otherwise pages after the last item. */
    fun loadHistory(reset: Boolean) {
        if (historyLoading) return
        val o = JSONObject().put("type", "admin_history").put("days", 90)
        if (!reset) {
            val last = history.lastOrNull() ?: return
            o.put("before_ended_at", last.endedAt).put("before_sid", last.sid)
        }
        if (send(o)) {
            historyLoading = true
            if (reset) pendingHistoryReset = true
        }
    }

    /** Server-side search across closed chats. A query under 3 chars clears results locally
     *  and asks for nothing. */
    fun searchChats(q: String) {
        val t = q.trim()
        searchQ = t; searchHits.clear(); searchMore = false
        if (t.length < 3) { searching = false; return }
        if (conn != ConnState.ONLINE) return
        if (send(JSONObject().put("type", "admin_search").put("q", t).put("status", "closed")))
            searching = true
    }

    /** Load the next page of results for the current search. */
    fun searchNext() {
        val last = searchHits.lastOrNull() ?: return
        if (!searchMore || searching || searchQ.length < 3) return
        if (send(JSONObject().put("type", "admin_search").put("q", searchQ)
                .put("status", "closed").put("before_ended_at", last.item.endedAt)
                .put("before_sid", last.item.sid)))
            searching = true
    }

    // --- Incoming dispatch -------------------------------------------------------------
    internal fun handle(text: String) {
        val d = try { JSONObject(text) } catch (_: Exception) { return }
        val type = d.optString("type")

        if (type == "app_signed_out") { logout(d.optString("text", "This account was signed in on another phone.")); return }
        if (type == "app_update_required") { AppUpdate.onRequired(d); return }
        if (type == "quick_replies") { Vc.setQuickReplies(d.optJSONArray("quick_replies")); return }

        // --- call events ---
        if (type.startsWith("vc_call_")) { Call.handle(d); return }
        if (type.startsWith("vc_")) { Vc.handle(d); return }

        val sid = d.optString("sid", "")
        when (type) {
            "admin_init_ok" -> {
                gotInitOk = true
                authFails = 0                 // a live connection resets the death counter
                retryMs = 2000
                conn = ConnState.ONLINE
                // Reload the Closed tab's first page on every (re)connect.
                historyLoading = false
                loadHistory(true)
                requestPushToken()
                openSid?.let { if (waitingStartChat == null) {
                    // Re-request the transcript of the chat that is open.
                    transcriptLoading = true
                    send(JSONObject().put("type", "admin_open_session").put("sid", it)) } }
            }
            "admin_snapshot" -> {
                sessions.clear()
                d.optJSONArray("sessions")?.let { a ->
                    for (i in 0 until a.length()) a.optJSONObject(i)?.let {
                        ChatSession.from(it).let { s -> sessions[s.sid] = s }
                    }
                }
                // The open live chat is no longer in the live map: it ended while we were away.
                val o = openSid
                if (o != null && !openIsHistory && !sessions.containsKey(o)
                    && waitingStartChat == null) {
                    openClosed = true
                }
            }

            "handback_failed" -> { showNotice("Could not hand this chat back (it is not yours any more).") }

            "session_updated" -> {
                sessions[sid]?.let { s ->
                    val mode = d.optString("mode", s.mode)
                    // A chat newly waiting for a human: ring.
                    if (mode == "pending_human" && s.mode != "pending_human") Sounds.human()
                    sessions[sid] = s.copy(mode = mode,
                        assignedAdminId = d.optLongOrNull("assigned_admin_id"))
                }
            }
            "session_transcript" -> if (sid == openSid) {
                transcript.clear()
                d.optJSONArray("messages")?.let { a ->
                    for (i in 0 until a.length()) a.optJSONObject(i)
                        ?.let { m -> transcript.add(ChatMsg.from(m)) }
                }
                // Append locally staged files.
                transcript.addAll(LiveFiles.localFor(sid))
                transcriptLoading = false
                remember(sid, transcript.toList())   // refresh the local cache with the server's history
            }
            "new_session" -> d.optJSONObject("session")?.let { o ->
                val s = ChatSession.from(o); sessions[s.sid] = s
                // Ring for chats the agent didn't start.
                if (s.lastReplier != "agent") { newChatSids.add(s.sid); Sounds.newChat() }
                // Our own start_chat is waiting: open it right away.
                if (s.sid == waitingStartChat) {
                    waitingStartChat = null
                    send(JSONObject().put("type", "admin_open_session").put("sid", s.sid))
                }
            }
            "session_closed" -> { sessions.remove(sid); unread.remove(sid); newChatSids.remove(sid)
                if (sid == openSid && !openIsHistory) { openClosed = true; showNotice("This chat has ended.") }
                // The chat now belongs in the Closed tab: refresh its first page.
                loadHistory(true) }
            "system_message" -> {
                val sm = ChatMsg(null, "system", d.optString("text"), "text", null, null, isoNow(), null, null, false)
                if (sid == openSid) transcript.add(sm) else rememberAdd(sid, sm)
            }
            "start_chat_failed" -> {
                if (sid == waitingStartChat) {
                    waitingStartChat = null
                    transcriptLoading = false
                    openClosed = true
                }
                showNotice("Could not start the chat — the visitor left or another agent started first.")
            }
            "visitor_message" -> {
                val isImg = d.optString("msg_type") == "image"
                touch(sid, d.optString("text"), "human")
                if (sid != openSid) {
                    unread[sid] = (unread[sid] ?: 0) + 1
                    // Skip the tick for the first message of a brand-new chat (the new-chat
                    // sound already played); `remove` both checks and clears.
                    if (!newChatSids.remove(sid)) Sounds.tick()
                } else {
                    // Message arrived in the open chat: no ping, and clear the new-chat mark.
                    newChatSids.remove(sid)
                }
                val m = ChatMsg(d.optLongOrNull("msg_id"), "human", d.optString("text"),
                                if (isImg) "image" else "text", d.str("path_url"), null, isoNow(), null, null, false)
                if (sid == openSid) transcript.add(m) else rememberAdd(sid, m)
            }
            "admin_file_ack" -> LiveFiles.onAck(d)
            "admin_file_ready" -> LiveFiles.onReady(d)
            "admin_file_error" -> LiveFiles.onError(d)
            "ocr_result" -> {
                // Update the one row by msg_id, in the open transcript or the recent cache.
                val mid = d.optLongOrNull("msg_id")
                if (sid == openSid) {
                    transcript.indexOfFirst { it.id != null && it.id == mid }.takeIf { it >= 0 }
                        ?.let { i -> transcript[i] = transcript[i].copy(ocrText = d.str("ocr_text")) }
                } else mid?.let { id ->
                    recent[sid]?.let { list -> recent[sid] = list.map {
                        if (it.id != null && it.id == id) it.copy(ocrText = d.str("ocr_text")) else it } }
                }
            }
            "outgoing_message" -> { // agent reply echo (dedup via client_id)
                val replier = d.optString("replier", "")
                val m = ChatMsg.from(d, "text").copy(id = null, replier = replier, createdAt = isoNow())
                touch(sid, previewOf(m.msgType, m.text), replier)
                // Server confirmed the outbound row: settle any pending staged-upload record.
                d.str("client_id")?.let(LiveFiles::onDelivered)
                if (sid == openSid) {
                    val cid = d.str("client_id")
                    val i = if (cid != null) transcript.indexOfFirst { it.clientId == cid } else -1
                    if (i >= 0) transcript[i] = m else transcript.add(m)   // reconcile optimistic bubble
                } else {
                    d.str("client_id")?.let { cid ->   // drop any matching optimistic entry
                        recent[sid]?.let { recent[sid] = it.filter { mm -> mm.clientId != cid } }
                    }
                    rememberAdd(sid, m)
                }
            }

            "visitor_snapshot" -> {
                visitors.clear()
                d.optJSONArray("visitors")?.let { a ->
                    for (i in 0 until a.length()) a.optJSONObject(i)?.let {
                        val v = Visitor.from(it); visitors[v.sid] = v }
                }
            }
            "visitor_online" -> d.optJSONObject("visitor")?.let { o ->
                val v = Visitor.from(o); visitors[v.sid] = v
            }
            "visitor_offline" -> visitors.remove(sid)
            "visitor_info" -> {
                visitors[sid]?.let { visitors[sid] = it.copy(
                    visitorName = d.str("visitor_name"), visitorEmail = d.str("visitor_email"),
                    visitorUserid = d.str("visitor_userid"), visitorPhone = d.str("visitor_phone")) }
                sessions[sid]?.let { sessions[sid] = it.copy(
                    visitorName = d.str("visitor_name"), visitorEmail = d.str("visitor_email"),
                    visitorUserid = d.str("visitor_userid"), visitorPhone = d.str("visitor_phone")) }
            }
            "ban_status_snapshot" -> {
                banned.clear()
                d.optJSONObject("banned_ips")?.let { o -> o.keys().forEach { banned[it] = true } }
            }
            "ban_status_updated" -> {
                val ip = d.optString("ip_address", "")
                if (ip.isNotEmpty()) { if (d.optBoolean("banned", false)) banned[ip] = true else banned.remove(ip) }
                if (d.optBoolean("banned", false)) showNotice("$ip banned.")
            }
            "claim_failed" -> showNotice("Another agent took this chat first.")
            "admin_error" -> showNotice(d.optString("text", "Something went wrong."))
            "history_result" -> {
                if (pendingHistoryReset) { history.clear(); pendingHistoryReset = false }
                d.optJSONArray("sessions")?.let { a ->
                    for (i in 0 until a.length())
                        a.optJSONObject(i)?.let { history.add(HistoryItem.from(it)) }
                }
                historyMore = d.optBoolean("more", false)
                historyLoading = false
            }
            "search_result" -> {
                // A response for a query other than the current one is stale: ignore it.
                if (d.optString("q").trim() != searchQ) return@handle
                if (d.optString("page") != "next") searchHits.clear()
                d.optJSONArray("sessions")?.let { a -> for (i in 0 until a.length())
                    a.optJSONObject(i)?.let { s ->
                        val h = SearchHit.from(s)
                        // Never show two rows for the same session.
                        if (searchHits.none { it.item.sid == h.item.sid }) searchHits.add(h)
                    } }
                searchMore = d.optBoolean("more", false)
                searching = false
            }
        }
    }

    private fun touch(sid: String, text: String, replier: String) {
        sessions[sid]?.let { sessions[sid] = it.copy(lastActivity = isoNow(), lastMessage = text, lastReplier = replier) }
    }

    private const val RECENT_CHATS = 20
    private const val RECENT_MSGS = 300
}
