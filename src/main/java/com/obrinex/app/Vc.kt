package com.obrinex.app

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Base64
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

// Obrinex state — profiles, contacts, conversations, messages.
// Incoming events are applied through Vc.handle().
object Vc {
    // ---- My state
    var ready by mutableStateOf(false); private set   // vc_init_ok received on this connection
    var me by mutableStateOf<VcMe?>(null); private set
    fun shownName(p: VcProfile?): String {
        if (p == null) return ""
        val nick = savedFor(p.id)?.nickname
        // A non-blank saved nickname overrides the profile's display name.
        return if (!nick.isNullOrBlank()) nick else p.displayName
    }
    fun savedFor(id: Long): VcSaved? = saved[id]
    private fun putSaved(id: Long, s: VcSaved?) {
        // A null or empty entry is removed instead of stored. The full map is rewritten to the
        // cache on every change.
        if (s != null && !s.isEmpty) saved[id] = s else saved.remove(id)
        VcCache.saveSaved(saved.toMap())
    }
    fun editContact(id: Long, nickname: String, phone: String) {
        send(obj("vc_contact_edit").put("profile_id", id)
            .put("nickname", nickname.trim()).put("phone", phone.trim()))
    }
    var notice by mutableStateOf<String?>(null); private set
    /**
     * No ack is sent when there is no notice to dismiss.
     */
    fun ackNotice() { if (notice == null) return; notice = null; send(obj("vc_notice_ok")) }

    // ---- Chats list
    val conversations = mutableStateMapOf<Long, VcConversation>()
    private var nextCursor: Pair<String, Long>? = null
    var hasMore by mutableStateOf(false); private set
    private var loadingMore = false

    // ---- Contacts
    var contacts by mutableStateOf(VcContacts()); private set
    // Saved details for every contact (id → nickname/phone), also kept in the offline cache.
    // Shown wherever a name is displayed.
    val saved = mutableStateMapOf<Long, VcSaved>()

    // ---- Navigation within the Obrinex tab
    val nav = mutableStateListOf<VcNav>()

    // Working conversation (messages + sending in progress)
    var chatConvId by mutableStateOf<Long?>(null); private set
    var chatPeer by mutableStateOf<VcProfile?>(null); private set
    val messages = mutableStateListOf<VcMessage>()
    var messagesMore by mutableStateOf(false); private set
    var messagesLoading by mutableStateOf(false); private set
    private var loadingOlder = false
    private var lastTypingSent = 0L
    var peerTypingUntil by mutableLongStateOf(0L); private set

    // Saved quick replies
    val quickReplies = mutableStateListOf<QuickReply>()

    // Search / profile / My QR
    var searchQ by mutableStateOf(""); val searchResults = mutableStateListOf<VcProfile>()
    var viewed by mutableStateOf<VcProfileView?>(null); private set
    var qrCode by mutableStateOf<String?>(null); private set
    var qrExpiresAt by mutableLongStateOf(0L); private set

    // ---- Call log (read from the cache) + search over messages
    val calls = mutableStateListOf<VcCallRow>()
    var callsMissed by mutableIntStateOf(0); private set   // missed calls after callsSeenAt()

    // Call-log refresh, debounced when the cache changes.
    private val main = Handler(Looper.getMainLooper())
    private val callsTask = Runnable { refreshCalls() }
    private fun callsSeenKey() = "vc_calls_seen_${myId() ?: 0}"
    private fun callsSeenAt(): Long {
        val sp = Live.ctx().getSharedPreferences("obrinex_ui", Context.MODE_PRIVATE)
        val k = callsSeenKey()
        // The first read for an account stamps the current time. Calls logged before the log was
        // ever seen therefore do not count as missed.
        if (!sp.contains(k)) sp.edit().putLong(k, System.currentTimeMillis()).apply()
        return sp.getLong(k, System.currentTimeMillis())
    }
    fun refreshCalls() {
        val mine = myId() ?: return
        VcCache.readAsync({ db ->
            VcCache.callLinesIn(db) to VcCache.conversationsIn(db)
        }) { pair ->
            if (pair == null || myId() != mine) return@readAsync   // logged-out / account switch
            val lines = pair.first; val saved = pair.second
            calls.clear()
            for (m in lines) {
                val convId = m.conversationId ?: continue
                val peer = conversations[convId]?.peer ?: saved[convId]?.peer
                VcCallRow.from(m, peer, mine)?.let { calls.add(it) }
            }
            val seen = callsSeenAt()
            callsMissed = calls.count { it.missed && it.atMs > seen }
        }
    }
    fun markCallsSeen() {
        if (myId() == null) return
        Live.ctx().getSharedPreferences("obrinex_ui", Context.MODE_PRIVATE).edit()
            .putLong(callsSeenKey(), System.currentTimeMillis()).apply()
        callsMissed = 0
    }

    val msgHits = mutableStateListOf<VcMsgHit>()
    var msgHitsQ by mutableStateOf(""); private set   // the query the results belong to
    private var msgWanted = ""
    fun searchMessages(q: String) {
        val query = q.trim()
        msgWanted = query
        // Queries shorter than 2 characters clear the hits at once. msgHitsQ is still set, so the
        // UI knows the empty list belongs to this query.
        if (query.length < 2) { msgHits.clear(); msgHitsQ = query; return }
        VcCache.readAsync({ db ->
            VcCache.searchMessagesIn(db, query) to VcCache.conversationsIn(db)
        }) { pair ->
            if (query != msgWanted) return@readAsync   // an older query answering late
            msgHits.clear(); msgHitsQ = query
            if (pair == null) return@readAsync
            val hits = pair.first; val saved = pair.second
            for (hit in hits) {
                val convId = hit.conversationId ?: continue
                val conv = conversations[convId] ?: saved[convId] ?: continue
                msgHits.add(VcMsgHit(hit, conv))
            }
        }
    }
    /** Open the conversation of a search hit; if it is not loaded, open a chat with its peer. */
    fun openChatFromHit(c: VcConversation) {
        val live = conversations[c.id]
        if (live != null) openChat(live) else c.peer?.let { openChatWith(it) }
    }

    // The badge shown on the Chats icon = sum of the unread counts
    fun unreadTotal(): Int = conversations.values.sumOf { it.unread }

    // Re-sends vc_init; the vc_init_ok handler then reloads the open thread.
    fun reinit() { Live.sendVcInit() }

    // The socket has dropped: vc_init_ok must arrive again after the next connect.
    fun onDisconnected() {
        ready = false
        loadingMore = false          // an in-flight page may never answer
        loadingOlder = false         // nor may an older page of the open thread
        VcFiles.onDisconnected()
    }

    // ---- Cross-screen navigation
    private var pendingOpen: Long? = null
    var contactsTabWanted by mutableStateOf(false)   // set by notification deep-link; UI resets it
    private var pendingContacts = false

    fun reset() {
        ready = false; me = null; conversations.clear(); nextCursor = null; hasMore = false
        loadingMore = false; quickReplies.clear(); VcMedia.ready.clear(); VcCache.close()
        contacts = VcContacts()
        nav.clear(); closeChat(); searchQ = ""; searchResults.clear()
        viewed = null; qrCode = null; qrExpiresAt = 0; calls.clear(); callsMissed = 0
        // The pending call-log refresh is cancelled so it cannot run after the cache is closed.
        msgHits.clear(); msgHitsQ = ""; main.removeCallbacks(callsTask)
        saved.clear()
        pendingOpen = null; pendingContacts = false; notice = null
    }
    fun myId(): Long? = me?.personal?.id
    private fun send(o: JSONObject) = Live.sendVc(o)
    private fun obj(type: String) = JSONObject().put("type", type)

    // ---- Navigation
    /** Navigate within the Obrinex tab. */
    fun push(n: VcNav) { nav.add(n) }
    fun back() {
        val top = nav.lastOrNull() ?: return
        nav.removeAt(nav.size - 1)
        if (top is VcNav.Chat) closeChat()
    }

    fun loadMoreConversations() {
        val c = nextCursor ?: return
        if (loadingMore) return
        // The flag is set only when the request actually went out. A failed send can then be
        // retried instead of being blocked forever.
        if (send(obj("vc_conversations").put("before_at", c.first).put("before_id", c.second))) loadingMore = true
    }
    fun refreshContacts() { send(obj("vc_contacts")) }

    private var searchSent = ""
    /** Profiles by @username (full or partial); the @ is optional. An empty query clears the results. */
    fun search(q: String) {
        searchQ = q
        // The input is lowercased, stripped of a leading @, and kept to a–z, 0–9, '_' and '.', at
        // most 20 characters. For example, " @John.Doe! " becomes "john.doe".
        val name = q.trim().lowercase().removePrefix("@").filter { it in 'a'..'z' || it in '0'..'9' || it == '_' || it == '.' }.take(20)
        searchSent = name
        if (name.isEmpty()) { searchResults.clear(); return }
        send(obj("vc_search").put("q", name))
    }

    fun openProfile(id: Long) {
        viewed = null
        push(VcNav.Profile(id))
        send(obj("vc_profile_get").put("profile_id", id))
    }

    fun makeQr() { send(obj("vc_qr_make")) }
    fun clearQr() { qrCode = null; qrExpiresAt = 0 }
    fun scanQrCode(code: String) {
        if (!send(obj("vc_qr_scan").put("code", code))) Live.showNotice("Not connected. Please try again.")
    }

    fun requestContact(p: VcProfile, note: String) {
        send(obj("vc_contact_request").put("profile_id", p.id).put("note", note.trim()))
    }
    fun acceptContact(id: Long) { send(obj("vc_contact_accept").put("profile_id", id)) }
    fun declineContact(id: Long) { send(obj("vc_contact_decline").put("profile_id", id)) }
    fun removeContact(id: Long) { send(obj("vc_contact_remove").put("profile_id", id)) }
    fun block(id: Long, on: Boolean) { send(obj(if (on) "vc_block" else "vc_unblock").put("profile_id", id)) }

    /** Report a user for abuse. With a conversation, up to 5 of its photos on this device go
     *  along as evidence. */
    fun report(id: Long, convId: Long?, reason: String, note: String) {
        val o = obj("vc_report").put("profile_id", id).put("reason", reason).put("note", note.trim())
        if (convId == null) { send(o); return }
        o.put("conversation_id", convId)
        // At most 5 photos are attached. The report is sent even when no copy is found.
        VcMedia.reportCopies(convId, 5) { copies ->
            if (copies.isNotEmpty()) {
                val arr = JSONArray()
                for ((mid, bytes) in copies) arr.put(JSONObject()
                    .put("message_id", mid)
                    .put("photo", "data:image/webp;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP)))
                o.put("photos", arr)
            }
            send(o)
        }
    }

    /** Acknowledges that the media of a message has been received. */
    fun mediaGot(messageId: Long) { send(obj("vc_media_got").put("message_id", messageId)) }

    /** Sets my handle, display name, bio or photo with `vc_settings`; a null field stays as it is. */
    fun saveProfile(handle: String? = null, displayName: String? = null, bio: String? = null,
                    photo: ByteArray? = null, removePhoto: Boolean = false): Boolean {
        val o = obj("vc_settings")
        handle?.let { o.put("handle", it.trim().removePrefix("@").lowercase()) }
        displayName?.let { o.put("display_name", it.trim()) }
        bio?.let { o.put("bio", it.trim()) }
        if (photo != null) o.put("photo", "data:image/jpeg;base64," + Base64.encodeToString(photo, Base64.NO_WRAP))
        else if (removePhoto) o.put("photo", "")
        return send(o)
    }

    /** Turns read receipts on or off. */
    fun setReadReceipts(on: Boolean) { send(obj("vc_settings").put("read_receipts", on)) }

    // ---- Open / close a conversation
    fun openChat(c: VcConversation) { startChat(c.id, c.peer); loadHistory(true) }

    /** Open the DM with `p`: the existing conversation, or ask the server with the profile id. */
    fun openChatWith(p: VcProfile) {
        // An existing conversation with this peer is reused instead of opening a new one.
        val existing = conversations.values.firstOrNull { it.peer?.id == p.id }
        if (existing != null) { openChat(existing); return }
        startChat(null, p)
        // Loading stays on until vc_conversation arrives or an error clears it.
        messagesLoading = true
        send(obj("vc_open").put("profile_id", p.id))
    }

    // Entry from a system notification: opens the specific conversation.
    // If the session is not ready yet, it waits for vc_init_ok.
    fun openFromNotification(convId: Long) {
        if (!ready) { pendingOpen = convId; return }
        nav.clear()
        val peer = conversations[convId]?.peer
        startChat(convId, peer)
        messagesLoading = true
        send(obj("vc_open").put("conversation_id", convId))   // server → vc_conversation
    }

    /** Contacts notification: jump to the contact list. */
    fun openContactsFromNotification() {
        if (!ready) { pendingContacts = true; return }
        nav.clear()
        contactsTabWanted = true
    }

    private fun startChat(convId: Long?, peer: VcProfile?) {
        closeChat(); chatConvId = convId; chatPeer = peer
        // A Chat entry is pushed only if one is not already on top, so re-opening never stacks
        // screens.
        if (nav.lastOrNull() !is VcNav.Chat) push(VcNav.Chat)
        // The system notification for this conversation is dismissed once it is opened.
        if (convId != null) Notif.cancelVc(Live.ctx(), convId)
    }
    private fun closeChat() {
        chatConvId = null; chatPeer = null; messages.clear(); messagesMore = false
        messagesLoading = false; loadingOlder = false; peerTypingUntil = 0
    }

    fun loadHistory(reset: Boolean) {
        val cid = chatConvId ?: return
        val o = obj("vc_history").put("conversation_id", cid)
        if (!reset) {
            if (loadingOlder) return
            // When no listed message has a server id yet, there is no cursor for older history, so
            // nothing is requested.
            val firstId = messages.firstOrNull { it.id != null }?.id ?: return
            o.put("before_id", firstId); loadingOlder = true
        } else {
            // Show the locally cached window first, then refresh from the server.
            if (messages.none { it.id != null }) {
                val cached = VcCache.loadMessages(cid)
                if (cached.isNotEmpty()) messages.addAll(0, cached)
            }
            messagesLoading = true
        }
        // If the request cannot be sent, both loading flags are cleared. Otherwise the spinner
        // would stay up and older pages would stay blocked with no reply coming.
        if (!send(o)) { loadingOlder = false; messagesLoading = false }   // connection gone
    }

    private fun markRead() {
        val cid = chatConvId ?: return
        val last = messages.lastOrNull { it.id != null }?.id ?: return
        // Only mark as read while the app is in the foreground.
        if (!Live.isForeground) return
        send(obj("vc_read").put("conversation_id", cid).put("up_to_id", last))
        // The read cursor only moves forward. A smaller up_to_id never lowers myLastReadId.
        conversations[cid]?.let { putConv(it.copy(unread = 0, myLastReadId = maxOf(it.myLastReadId, last))) }
    }
    /** The app came to the foreground: mark the open chat as read. */
    fun onForeground() { if (ready) markRead() }

    // Sending
    fun sendText(text: String): Boolean {
        val t = text.trim(); if (t.isEmpty()) return false
        return sendMessage("text", t, null)
    }
    /** A photo with an optional caption. */
    fun sendPhoto(bytes: ByteArray, caption: String): Boolean =
        sendMessage("photo", caption.trim(), bytes)

    /** A file message: [meta] is its description, [file] the on-device copy, deleted when the
     *  message cannot be created. */
    fun sendFile(meta: String, file: File): Boolean {
        // There is no message to own the on-device copy, so it is deleted before returning false.
        val myId = myId() ?: return file.delete().let { false }
        if (chatConvId == null && chatPeer == null) return file.delete().let { false }
        val cid = UUID.randomUUID().toString()
        val m = VcMessage(id = null, conversationId = chatConvId, senderId = myId, kind = "file",
            text = meta, clientId = cid, createdAt = isoNow(), pending = true,
            localFile = file.absolutePath, photoUrl = null, edited = false, deleted = false)
        messages.add(m)
        // The message exists even when it fails to go out. The call still returns true, and the
        // bubble is shown as failed so it can be retried.
        if (!transmit(m)) replaceByClientId(cid) { it.copy(pending = false, failed = true) }
        return true
    }
    /** Marks the message with this client id as failed so the sender can retry. */
    fun markFailed(cid: String) = replaceByClientId(cid) { it.copy(pending = false, failed = true) }
    /** An optimistic message, shown at once; failed=true when it could not be sent. */
    private fun sendMessage(kind: String, text: String, photo: ByteArray?): Boolean {
        val myId = myId() ?: return false
        val cid = UUID.randomUUID().toString()
        val m = VcMessage(id = null, conversationId = chatConvId, senderId = myId, kind = kind,
            text = text.ifEmpty { null }, clientId = cid, createdAt = isoNow(),
            pending = true, localPhoto = photo, photoUrl = null, edited = false, deleted = false)
        messages.add(m)
        if (!transmit(m)) replaceByClientId(cid) { it.copy(pending = false, failed = true) }
        return true
    }
    private fun transmit(m: VcMessage): Boolean {
        if (m.kind == "file") return VcFiles.start(m, chatConvId, chatPeer?.id)
        val o = obj("vc_send").put("client_id", m.clientId).put("kind", m.kind)
        val cid = chatConvId
        if (cid != null) o.put("conversation_id", cid)
        else if (chatPeer != null) o.put("to_profile_id", chatPeer!!.id)
        else return false
        m.text?.let { o.put("text", it) }
        if (m.kind == "photo" && m.localPhoto != null)
            o.put("photo", "data:image/webp;base64," + Base64.encodeToString(m.localPhoto, Base64.NO_WRAP))
        return send(o)
    }
    fun retry(m: VcMessage) {
        val cid = m.clientId ?: return
        replaceByClientId(cid) { it.copy(pending = true, failed = false) }
        if (!transmit(m.copy(pending = true, failed = false))) replaceByClientId(cid) { it.copy(pending = false, failed = true) }
    }
    fun dropFailed(m: VcMessage) {
        if (m.kind == "file") VcFiles.dropOutbox(m)
        // Only failed bubbles with the same client id are removed. A copy that is pending or
        // already sent stays.
        messages.removeAll { it.clientId != null && it.clientId == m.clientId && it.failed }
    }

    fun edit(m: VcMessage, text: String) {
        val id = m.id ?: return
        val t = text.trim()
        // Empty text is refused only for text messages. Other kinds may send an empty edit.
        if (t.isEmpty() && m.kind == "text") return
        send(obj("vc_edit").put("message_id", id).put("text", t))
    }

    fun delete(m: VcMessage, everyone: Boolean) {
        val id = m.id ?: return
        send(obj("vc_delete").put("message_id", id).put("for", if (everyone) "everyone" else "me"))
    }

    fun typing() {
        val cid = chatConvId ?: return
        val now = System.currentTimeMillis()
        // Typing events go out at most once per 3000 ms. Keystrokes at 0, 1200 and 3100 ms send at
        // 0 and 3100.
        if (now - lastTypingSent < 3000) return
        lastTypingSent = now
        send(obj("vc_typing").put("conversation_id", cid))
    }

    /** Mute notifications and/or clear the conversation for me (set muted=null,clear=false to leave it alone). */
    fun chatSettings(muted: Boolean? = null, clear: Boolean = false) {
        val cid = chatConvId ?: return
        val o = obj("vc_chat_settings").put("conversation_id", cid)
        if (muted != null) o.put("muted", muted)
        if (clear) o.put("clear", true)
        send(o)
    }

    // ---- Incoming event handling
    fun handle(d: JSONObject) {
        when (d.optString("type")) {
            "vc_init_ok" -> {
                // first is true only on the change from not ready to ready. A repeated vc_init_ok
                // on a live session does not reload the open thread or notify Call again.
                val first = !ready
                applyInit(d)
                VcCache.saveInit(d)
                // ready must be true before the pending notification opens are replayed below.
                // openFromNotification and openContactsFromNotification defer again while ready is
                // false.
                ready = true
                notice = me?.personal?.notice ?: notice
                // Re-init after a reconnect: refresh the chat we were viewing.
                if (first) {
                    chatConvId?.let { loadHistory(true) }
                        ?: chatPeer?.let { if (nav.lastOrNull() is VcNav.Chat) send(obj("vc_open").put("profile_id", it.id)) }
                }
                // A notification tap that arrived before the session was ready
                pendingOpen?.let { pendingOpen = null; openFromNotification(it) }
                if (pendingContacts) { pendingContacts = false; openContactsFromNotification() }
                // Let Call know the session is ready
                if (first) Call.onVcReady()
            }
            "vc_error" -> {
                val cid = d.str("client_id")
                // An error that names a client id turns that bubble into a failed one, including a
                // file upload's bubble.
                if (cid != null) { replaceByClientId(cid) { it.copy(pending = false, failed = true) }; VcFiles.onFailed(cid) }   // file bubble shows failed
                // Auth errors are not shown to the user.
                if (d.optString("code") != "auth") {
                    // not_ready means the session is gone on the server side, so init is sent
                    // again instead of showing text.
                    if (d.optString("code") == "not_ready") Live.sendVcInit()
                    else Live.showNotice(d.optString("text", "Something went wrong."))
                }
                // Only reset the chat's loading state while a chat is open.
                if (nav.lastOrNull() is VcNav.Chat) {
                    messagesLoading = false
                    loadingOlder = false
                }
            }
            "vc_conversation_list" -> {
                val plist = d.optJSONArray("conversations")
                val page = buildList { if (plist != null) for (i in 0 until plist.length()) VcConversation.from(plist.optJSONObject(i))?.let { add(it) } }
                // loadingMore tells a requested page apart from a fresh list. Because
                // onDisconnected clears the flag, a page that answers after a reconnect is treated
                // as a fresh list and replaces everything.
                if (!loadingMore) { conversations.clear(); VcCache.replaceConversations(page) }   // a fresh list replaces the cache
                else page.forEach { VcCache.saveConversation(it) }
                loadingMore = false
                page.forEach { conversations[it.id] = it }
                val nx = d.optJSONObject("next")
                nextCursor = if (nx != null) nx.optString("before_at") to nx.optLong("before_id") else null
                hasMore = d.optBoolean("more", false)
            }
            "vc_contact_list" -> {
                contacts = VcContacts.from(d)
                // Replace the whole map with the server's copy.
                saved.clear(); saved.putAll(contacts.saved)
                VcCache.saveSaved(saved.toMap())
            }
            "vc_search_result" -> {
                // Replies are matched against the normalized name sent, not the raw text typed
                // into searchQ.
                if (d.optString("q") != searchSent) return   // a stale reply to an older query
                searchResults.clear()
                d.optJSONArray("profiles")?.let { a ->
                    for (i in 0 until a.length()) VcProfile.from(a.optJSONObject(i))?.let { searchResults.add(it) }
                }
            }
            "vc_profile" -> {
                val p = VcProfile.from(d.optJSONObject("profile")) ?: return
                val r = d.optJSONObject("relation") ?: JSONObject()
                val rel = VcRelation(
                    r.optString("contact", "none"),
                    r.optBoolean("blocked_by_me", false),
                    r.optLongOrNull("conversation_id"),
                    r.optBoolean("is_me", false),
                    VcSaved(r.optString("nickname", ""), r.optString("phone", "")),
                )
                viewed = VcProfileView(p, rel)
                // Saved details are kept only for accepted contacts.
                if (r.optString("contact") == "accepted") putSaved(p.id, rel.saved)
            }
            "vc_contact_edited" -> {
                val id = d.optLong("profile_id")
                val s = VcSaved(d.optString("nickname", ""), d.optString("phone", ""))
                putSaved(id, s)
                viewed?.let { v -> if (v.profile.id == id) viewed = v.copy(relation = v.relation.copy(saved = s)) }
            }
            "vc_block_updated" -> {
                val blocked = d.optBoolean("blocked")
                viewed?.let { v ->
                    if (v.profile.id == d.optLong("profile_id")) viewed = v.copy(relation = v.relation.copy(blockedByMe = blocked))
                }
                Live.showNotice(if (blocked) "Blocked. They can't message you or see when you are online." else "Unblocked.")
            }
            "vc_contact_updated" -> {
                // No longer a contact: drop the saved details.
                if (d.optString("contact") == "none") putSaved(d.optLong("profile_id"), null)
                // Keep the open profile in sync
                viewed?.let { v ->
                    if (v.profile.id == d.optLong("profile_id")) viewed = v.copy(
                        relation = v.relation.copy(contact = d.optString("contact")))
                }
                val cur = viewed
                when (d.optString("contact")) {
                    "requested_out" -> Live.showNotice("Contact request sent.")
                    "accepted" -> if (cur?.profile?.id == d.optLong("profile_id")) Live.showNotice("You are now contacts.")
                }
            }
            "vc_presence" -> {
                val id = d.optLong("profile_id"); val online = d.optBoolean("online"); val ls = d.str("last_seen_at")
                // Update the peer in the chat list and in the open chat
                conversations.toList().forEach { (k, c) -> if (c.peer?.id == id) conversations[k] = c.copy(peer = withPresence(id, online, ls, c.peer)) }
                // withPresence returns chatPeer unchanged unless its id matches.
                chatPeer = withPresence(id, online, ls, chatPeer)
                // Keep the open profile screen in sync
                viewed?.let { v -> if (v.profile.id == id) viewed = v.copy(profile = v.profile.copy(online = online, lastSeenAt = ls)) }
                // Also update the contact list
                contacts = contacts.copy(
                    contacts = contacts.contacts.map { withPresence(id, online, ls, it) ?: it },
                )
            }
            "vc_conversation" -> {
                // Ignore a late answer once the chat screen is gone.
                if (nav.lastOrNull() !is VcNav.Chat) return
                val c = VcConversation.from(d.optJSONObject("conversation"))
                VcProfile.from(d.optJSONObject("peer"))?.let { chatPeer = it }
                // The peer may already be set from this reply even when there is no conversation.
                // Loading is then simply stopped.
                if (c == null) { messagesLoading = false; return }
                putConv(c); chatConvId = c.id; Notif.cancelVc(Live.ctx(), c.id); loadHistory(true)
            }
            "vc_messages" -> {
                val cid = d.optLong("conversation_id")
                // A late page for any other conversation, or with no chat open, is ignored.
                if (chatConvId == null || cid != chatConvId) return   // a window from another conversation answering late
                val plist = d.optJSONArray("messages")
                val page = buildList { if (plist != null) for (i in 0 until plist.length()) VcMessage.from(plist.optJSONObject(i))?.let { add(it) } }
                page.forEach { VcMedia.ensure(it) }
                // Cache the page under the open thread.
                chatConvId?.let { VcCache.saveMessages(it, page) }
                // An older page goes in front of the current list. Its optimistic messages stay
                // where they are because nothing is cleared.
                if (loadingOlder) { messages.addAll(0, page); loadingOlder = false }
                else {
                    // Messages without a server id are optimistic sends still in flight. They are
                    // put back after the fresh window, so a reload never drops them and they stay
                    // at the bottom.
                    val live = messages.filter { it.id == null }   // optimistic messages still being sent
                    messages.clear(); messages.addAll(page); messages.addAll(live)
                    messagesLoading = false
                }
                messagesMore = d.optBoolean("more", false)
                markRead()
            }
            "vc_message" -> {
                val m = VcMessage.from(d.optJSONObject("message")) ?: return
                val c = VcConversation.from(d.optJSONObject("conversation"))
                // With no own id known, every message is treated as coming from someone else.
                val fromOther = myId() == null || m.senderId != myId()
                if (fromOther) VcMedia.ensure(m)
                // A call in a chat with this peer that has no conversation id yet: adopt its id.
                if (m.kind == "call" && chatConvId == null && c != null && c.peer != null &&
                    chatPeer?.id == c.peer.id) chatConvId = c.id
                // open requires the chat screen to be on top, not only a matching id. A chat left
                // in the background still counts as closed.
                val open = chatConvId != null && chatConvId == m.conversationId && nav.lastOrNull() is VcNav.Chat
                // While the thread is on screen and the app in the foreground it is read at once, so
                // the row's unread count is stored as 0.
                if (c != null) putConv(if (open && Live.isForeground) c.copy(unread = 0) else c)   // the open screen reads it at once
                keepMessage(m)
                if (open) {
                    upsertMessage(m)
                    if (fromOther) { peerTypingUntil = 0; markRead() }
                } else if (fromOther) {
                    if (c?.muted != true) Sounds.tick()
                }
                // Not read here now: acknowledge delivery to the sender.
                if (fromOther && !(open && Live.isForeground)) {
                    val mid = m.id; val mcid = m.conversationId
                    if (mid != null && mcid != null)
                        send(obj("vc_delivered").put("conversation_id", mcid).put("up_to_id", mid))
                }
            }
            "vc_message_updated" -> {
                val p = d.optJSONObject("message") ?: return
                val id = p.optLong("id")
                // A hidden message is removed from the list, the media store and the cache, and
                // does not go through the normal update path.
                if (p.optBoolean("hidden", false)) {
                    messages.removeAll { it.id == id }
                    VcMedia.delete(p.optLongOrNull("conversation_id"), id)
                    VcCache.deleteMessage(p.optLongOrNull("conversation_id"), id)
                    return
                }
                val m = VcMessage.from(p) ?: return
                if (m.deleted) VcMedia.delete(m.conversationId, id)
                keepMessage(m)   // upsert: edit/delete reaches the cache
                val idx = messages.indexOfFirst { it.id == id }
                if (idx >= 0) messages[idx] = m
                // Keep the list's last_message in sync (text/deleted)
                val cid = m.conversationId
                // The list row is updated only when this message is its last message.
                if (cid != null) conversations[cid]
                    ?.takeIf { it.lastMessage?.id == id }
                    ?.let { putConv(it.copy(lastMessage = m)) }
            }
            "vc_qr" -> {
                if (nav.lastOrNull() !is VcNav.MyQr) return   // the screen closed before the code arrived
                qrCode = d.optString("code")
                // ttl_ms defaults to 120000, so the code expires 2 minutes after arrival.
                qrExpiresAt = System.currentTimeMillis() + d.optLong("ttl_ms", 120_000)
            }
            "vc_media_pending" -> {
                d.optJSONArray("photos")?.let { a ->
                    for (i in 0 until a.length()) {
                        val it = a.optJSONObject(i) ?: continue
                        val url = it.str("photo_url"); val mid = it.optLong("message_id"); val cid = it.optLong("conversation_id")
                        // optLong gives 0 for a missing id, so only positive ids with a URL are
                        // fetched.
                        if (url != null && mid > 0 && cid > 0) {
                            if (it.optString("kind") == "file") VcFiles.fetch(cid, mid, url)
                            else VcMedia.fetch(cid, mid, url)
                        }   // pending attachment (both kinds) → fetch
                    }
                }
            }
            "vc_file_ready" -> VcFiles.onReady(d)
            "vc_file_ack" -> VcFiles.onAck(d)
            "vc_sent" -> {
                val m = VcMessage.from(d.optJSONObject("message")) ?: return
                VcConversation.from(d.optJSONObject("conversation"))?.let { putConv(it) }
                keepMessage(m)
                // Keep the sent photo bytes on this device.
                val cid = d.optString("client_id")
                val localPhoto = messages.firstOrNull { it.clientId == cid }?.localPhoto
                if (m.kind == "photo" && localPhoto != null && m.id != null && m.conversationId != null)
                    VcMedia.keep(m.conversationId, m.id, localPhoto)
                // A file was sent: hand its on-device copy to VcFiles.
                if (m.kind == "file")
                    VcFiles.onSent(cid, m.conversationId, m.id, messages.firstOrNull { it.clientId == cid }?.localFile)
                // Ignore an ack for another or older conversation; the list is left alone.
                if (chatConvId != null && chatConvId != m.conversationId) return
                if (chatConvId == null) chatConvId = m.conversationId              // the first message created the conversation
                // Replace the optimistic bubble if it is still there.
                val echo = messages.any { it.clientId == cid }
                // If the optimistic bubble is still listed, it is swapped in place so its position
                // holds. Otherwise the message is upserted by id, so an ack arriving twice never
                // adds a second row.
                if (echo) replaceByClientId(cid) { m } else upsertMessage(m)
            }
            "vc_typing" -> {
                val cid = d.optLong("conversation_id")
                // The peer counts as typing for 5000 ms after each event. A new message from them
                // ends it early.
                if (chatConvId != null && cid == chatConvId) peerTypingUntil = System.currentTimeMillis() + 5000
            }
            "vc_conversation_updated" -> {
                val cid = d.optLong("conversation_id")
                val full = VcConversation.from(d.optJSONObject("conversation"))
                when {
                    full != null -> putConv(full)
                    // No full conversation: apply the read state to the existing row
                    else -> conversations[cid]?.let { cur ->
                        putConv(cur.copy(
                            unread = d.optInt("unread", cur.unread),
                            myLastReadId = d.optLong("my_last_read_id", cur.myLastReadId),
                        ))
                    }
                }
                // Clearing wipes the on-device media and the cached messages. The open thread is
                // emptied too.
                if (d.optBoolean("cleared", false)) {            // cleared for me
                    VcMedia.deleteConversation(cid)      // clear on-device copies
                    VcCache.clearConversation(cid)
                    if (cid == chatConvId) { messages.clear(); messagesMore = false }
                }
            }
            "vc_ticks" -> {
                // Peer delivered/read cursors; they only move forward.
                val cid = d.optLong("conversation_id")
                val cur = conversations[cid] ?: return
                putConv(cur.copy(
                    peerDeliveredId = maxOf(cur.peerDeliveredId, d.optLong("delivered_up_to", 0L)),
                    peerReadId = d.optLongOrNull("read_up_to")?.let { maxOf(it, cur.peerReadId ?: 0L) } ?: cur.peerReadId,
                ))
            }
            // ---- Device notices (not tied to one conversation)
            "vc_notice" -> {
                notice = d.optString("text")
                // Take my updated profile when the notice carries it.
                val profile = VcProfile.from(d.optJSONObject("profile"))
                val u = me
                // The profile is taken only when it is my own, matching the current id.
                if (profile != null && u != null && u.personal?.id == profile.id) {
                    me = u.copy(personal = profile)
                }
            }
            "vc_report_ok" -> Live.showNotice("Thank you. The Obrinex team will review this report.")
            "vc_settings_ok" -> {
                val p = VcProfile.from(d.optJSONObject("profile")) ?: return
                me = me?.copy(personal = p)
            }
            // ---- My QR code
            "vc_qr_result" -> {
                val pid = d.optLong("profile_id")
                when (d.optString("result")) {
                    "already" -> openProfile(pid)
                    "added" -> {
                        Live.showNotice("You and ${d.optString("name", "")} are now contacts.")
                        openProfile(pid)
                    }
                    "self" -> Live.showNotice("That is your own code.")
                }
            }
            "vc_qr_added" -> {
                val p = VcProfile.from(d.optJSONObject("profile"))
                if (p != null) Live.showNotice("${p.displayName}${if (p.at.isNotEmpty()) " (${p.at})" else ""} added you. You are now contacts.")
            }
        }
    }

    private fun applyInit(d: JSONObject) {
        val uo = d.optJSONObject("me")
        // A missing "me" object leaves the id at 0 and the name empty. The personal profile may be
        // null.
        me = VcMe(uo?.optLong("vclient_id") ?: 0L, uo?.optString("full_name") ?: "", VcProfile.from(d.optJSONObject("personal")))
        setQuickReplies(d.optJSONArray("quick_replies"))
    }
    fun setQuickReplies(arr: JSONArray?) {
        quickReplies.clear()
        arr?.let { a -> for (i in 0 until a.length()) a.optJSONObject(i)?.let { q ->
            val n = q.optInt("n", 0); val t = q.optString("text", ""); if (n > 0 && t.isNotEmpty()) quickReplies.add(QuickReply(n, t)) } } }

    // ---- Offline cache: paint the last-known state without the network.
    /** Open the account's cache. Cached init and conversations are loaded only while the
     *  in-memory state is empty. */
    fun loadCache(ctx: Context, loginId: Long) {
        VcCache.open(ctx, loginId)
        // Rebuild the call log shortly after cache changes, once per burst.
        VcCache.onChanged = { main.removeCallbacks(callsTask); main.postDelayed(callsTask, 400) }
        main.post(callsTask)
        // The cached saved details are used only while the map is empty. A server list already
        // received wins.
        if (saved.isEmpty()) saved.putAll(VcCache.loadSaved())
        // When a session is already in memory, the cached init and conversations are not read.
        if (me != null) return   // memory is already authoritative for this session — skip the heavy read
        val init = VcCache.loadInit() ?: return
        applyInit(init)
        if (conversations.isEmpty()) VcCache.loadConversations().forEach { conversations[it.id] = it }
    }

    // ---- Map helpers
    private fun putConv(c: VcConversation) { conversations[c.id] = c; VcCache.saveConversation(c) }
    private fun keepMessage(m: VcMessage) {
        val conv = m.conversationId ?: return
        VcCache.saveMessages(conv, listOf(m))
    }
    private fun withPresence(id: Long, online: Boolean, ls: String?, p: VcProfile?): VcProfile? =
        if (p != null && p.id == id) p.copy(online = online, lastSeenAt = ls) else p
    /**
     * Only the first bubble with this client id is changed. Nothing happens when none is listed.
     */
    private fun replaceByClientId(cid: String, f: (VcMessage) -> VcMessage) {
        val idx = messages.indexOfFirst { it.clientId == cid }
        if (idx >= 0) messages[idx] = f(messages[idx])
    }
    /**
     * The order is: match by server id first, then by the pending bubble with the same client id,
     * otherwise append.
     */
    private fun upsertMessage(m: VcMessage) {
        val idx = m.id?.let { id -> messages.indexOfFirst { it.id == id } } ?: -1
        if (idx >= 0) { messages[idx] = m; return }
        val pend = m.clientId?.let { cid -> messages.indexOfFirst { it.id == null && it.clientId == cid } } ?: -1
        if (pend >= 0) messages[pend] = m else messages.add(m)
    }
}
