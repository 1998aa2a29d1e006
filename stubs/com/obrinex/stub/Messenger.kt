/* STAND-IN server, messenger part (see StandInServer.kt): profiles, contacts, conversations, messages,
 * photos and files, ticks, QR codes and reports, the vc_* protocol. */
package com.obrinex.stub

import java.time.Instant
import java.util.Base64
import java.util.UUID
import org.json.JSONObject

class Side {
    var unread = 0
    var lastRead = 0L
    var delivered = 0L
    var muted = false
    var clearedUpTo = 0L
    val hidden = HashSet<Long>()
}

class Msg(val id: Long, val conv: Conv, val sender: Account, val kind: String, var text: String?, var photoUrl: String?, val clientId: String?) {
    val createdAt = now()
    var edited = false
    var deleted = false
}

class Conv(val id: Long, val a: Account, val b: Account) {
    val msgs = ArrayList<Msg>()
    private val sides = hashMapOf(a.id to Side(), b.id to Side())
    var lastAt = now()
    fun peer(me: Account) = if (me == a) b else a
    fun side(me: Account) = sides.getValue(me.id)
    fun visible(me: Account) = msgs.filter { it.id > side(me).clearedUpTo && it.id !in side(me).hidden }
}

private class Req(val from: Account, val to: Account, val note: String) { val createdAt = now() }
private class FileUp(val id: String, val conv: Conv, val cid: String, val name: String, val size: Long, val mime: String) {
    val data = okio.Buffer()
}

class Messenger(private val srv: StandInServer) {
    val convs = ArrayList<Conv>()
    val reports = ArrayList<JSONObject>()
    private val contacts = HashSet<Set<Long>>()
    private val requests = ArrayList<Req>()
    private val blocks = HashSet<Pair<Long, Long>>()                  // blocker to blocked
    private val saved = HashMap<Pair<Long, Long>, Pair<String, String>>()
    private val codes = HashMap<String, Pair<Account, Long>>()          // QR code -> owner, expiry
    private val pendingMedia = HashMap<Long, LinkedHashSet<Msg>>()       // media a user has not fetched yet
    private val uploads = HashMap<String, FileUp>()

    private fun acc(id: Long) = srv.accounts.firstOrNull { it.id == id }
    private fun isContact(x: Account, y: Account) = setOf(x.id, y.id) in contacts
    fun blocked(by: Account, whom: Account) = (by.id to whom.id) in blocks
    fun conv(me: Account, id: Long) = convs.firstOrNull { it.id == id && (it.a == me || it.b == me) }
    fun between(x: Account, y: Account) = convs.firstOrNull { (it.a == x && it.b == y) || (it.a == y && it.b == x) }
    /** Their chat, made when they have none yet. */
    fun chatOf(x: Account, y: Account): Conv = between(x, y) ?: Conv(srv.nextId(), x, y).also { convs.add(it) }

    fun profile(p: Account, viewer: Account): JSONObject = JSONObject().put("id", p.id).put("handle", p.handle)
        .put("display_name", p.displayName).put("bio", p.bio).put("photo_url", p.photoUrl).put("verified", false)
        .put("deleted", false).put("status", p.status).apply {
            // Someone who blocked you doesn't show you when they are online.
            if (!blocked(p, viewer)) put("online", srv.online(p)).put("last_seen_at", if (srv.online(p)) null else p.lastSeen)
            if (p == viewer) put("read_receipts", p.readReceipts).put("notice", p.notice)
        }

    fun msgJson(m: Msg): JSONObject = JSONObject().put("id", m.id).put("conversation_id", m.conv.id).put("sender_id", m.sender.id)
        .put("kind", m.kind).put("text", if (m.deleted) null else m.text).put("photo_url", if (m.deleted) null else m.photoUrl)
        .put("client_id", m.clientId).put("created_at", m.createdAt).put("edited", m.edited).put("deleted", m.deleted)

    fun convJson(c: Conv, me: Account): JSONObject {
        val peer = c.peer(me)
        val last = c.visible(me).lastOrNull()
        return JSONObject().put("id", c.id).put("peer", profile(peer, me)).put("last_message", last?.let(::msgJson))
            .put("last_message_at", last?.createdAt ?: c.lastAt).put("unread", c.side(me).unread)
            .put("my_last_read_id", c.side(me).lastRead).put("peer_delivered_id", c.side(peer).delivered)
            .put("peer_read_id", if (peer.readReceipts) c.side(peer).lastRead else null).put("archived", false).put("muted", c.side(me).muted)
    }

    private fun listPage(me: Account, d: JSONObject?): JSONObject {
        var rows = convs.filter { (it.a == me || it.b == me) && it.msgs.isNotEmpty() }
            .sortedWith(compareByDescending<Conv> { it.lastAt }.thenByDescending { it.id })
        if (d != null) {
            val at = d.optString("before_at"); val id = d.optLong("before_id")
            rows = rows.filter { it.lastAt < at || (it.lastAt == at && it.id < id) }
        }
        val page = rows.take(srv.pageSize)
        val more = rows.size > page.size
        return frame("vc_conversation_list").put("conversations", arr(page.map { convJson(it, me) })).put("more", more)
            .put("next", if (more) JSONObject().put("before_at", page.last().lastAt).put("before_id", page.last().id) else null)
    }

    private fun state(me: Account, p: Account) = when {
        isContact(me, p) -> "accepted"
        requests.any { it.from == me && it.to == p } -> "requested_out"
        requests.any { it.from == p && it.to == me } -> "requested_in"
        else -> "none"
    }

    private fun relation(me: Account, p: Account): JSONObject {
        val s = saved[me.id to p.id]
        return JSONObject().put("contact", state(me, p)).put("blocked_by_me", blocked(me, p)).put("conversation_id", between(me, p)?.id)
            .put("is_me", me == p).put("nickname", s?.first ?: "").put("phone", s?.second ?: "")
    }

    private fun contactList(me: Account): JSONObject {
        fun req(r: Req, p: Account) = JSONObject().put("profile", profile(p, me)).put("note", r.note).put("created_at", r.createdAt)
        val mine = srv.accounts.filter { it != me && isContact(me, it) }
        return frame("vc_contact_list")
            .put("contacts", arr(mine.map { p -> profile(p, me).put("nickname", saved[me.id to p.id]?.first ?: "").put("phone", saved[me.id to p.id]?.second ?: "") }))
            .put("requests_in", arr(requests.filter { it.to == me }.map { req(it, it.from) }))
            .put("requests_out", arr(requests.filter { it.from == me }.map { req(it, it.to) }))
            .put("blocked", arr(srv.accounts.filter { blocked(me, it) }.map { profile(it, me) }))
    }

    /** Both sides learn the new relation and get their lists again. */
    private fun contactChanged(x: Account, y: Account) {
        for ((me, p) in listOf(x to y, y to x)) {
            srv.toUser(me, frame("vc_contact_updated").put("profile_id", p.id).put("contact", state(me, p)))
            srv.toUser(me, contactList(me))
        }
    }

    private fun related(a: Account) = srv.accounts.filter { it != a && (isContact(a, it) || between(a, it) != null) }
    private fun presence(a: Account) = related(a).forEach { u ->
        srv.toUser(u, frame("vc_presence").put("profile_id", a.id).put("online", srv.online(a) && !blocked(a, u))
            .put("last_seen_at", if (blocked(a, u)) null else a.lastSeen))
    }

    private fun error(c: Conn, text: String, cid: String? = null) = srv.send(c, frame("vc_error").put("text", text).put("client_id", cid))

    private fun store(path: String, dataUrl: String): String? {
        val data = dataUrl.substringAfter("base64,", "").takeIf { it.isNotEmpty() } ?: return null
        srv.media[path] = Base64.getDecoder().decode(data)
        return srv.url + path
    }

    fun init(c: Conn, d: JSONObject) {
        val a = srv.tokens[d.optString("app_token")]
        if (a == null) { srv.send(c, frame("vc_error").put("code", "auth")); c.ws.close(4001, "auth"); return }
        if (d.has("app_code") && d.optLong("app_code") < srv.minCode) return   // admin_init asks for the update
        val wasOnline = srv.online(a)
        c.account = a; c.vc = true
        srv.send(c, frame("vc_init_ok").put("me", JSONObject().put("vclient_id", a.id).put("full_name", a.name))
            .put("personal", profile(a, a)).put("quick_replies", srv.live.quickReplies(a.site).optJSONArray("quick_replies")))
        srv.send(c, listPage(a, null))
        pendingMedia[a.id]?.takeIf { it.isNotEmpty() }?.let { ms ->
            srv.send(c, frame("vc_media_pending").put("photos", arr(ms.map {
                JSONObject().put("photo_url", it.photoUrl).put("message_id", it.id).put("conversation_id", it.conv.id).put("kind", it.kind)
            })))
        }
        if (!wasOnline) presence(a)
    }

    fun gone(c: Conn) {
        val a = c.account ?: return
        if (!srv.online(a)) { a.lastSeen = now(); presence(a) }
    }

    /** Stores a message and delivers it: vc_sent to the sending socket, vc_message to every other device. */
    fun post(c: Conn?, sender: Account, conv: Conv, m: Msg, cid: String?) {
        conv.msgs.add(m); conv.lastAt = m.createdAt
        val peer = conv.peer(sender)
        conv.side(peer).unread++
        if (m.kind == "photo" || m.kind == "file") pendingMedia.getOrPut(peer.id) { LinkedHashSet() }.add(m)
        if (c != null) srv.send(c, frame("vc_sent").put("message", msgJson(m)).put("conversation", convJson(conv, sender)).put("client_id", cid))
        srv.toUser(sender, frame("vc_message").put("message", msgJson(m)).put("conversation", convJson(conv, sender)), except = c)
        srv.toUser(peer, frame("vc_message").put("message", msgJson(m)).put("conversation", convJson(conv, peer)))
    }

    private fun ticks(conv: Conv, reader: Account) {
        val s = conv.side(reader)
        srv.toUser(conv.peer(reader), frame("vc_ticks").put("conversation_id", conv.id).put("delivered_up_to", s.delivered)
            .put("read_up_to", if (reader.readReceipts) s.lastRead else null))
    }

    private fun updated(conv: Conv, m: JSONObject, to: List<Account>) = to.forEach { srv.toUser(it, frame("vc_message_updated").put("message", m)) }

    /** The chat a send names, by conversation or by the person it goes to. */
    private fun target(a: Account, d: JSONObject): Conv? =
        if (d.has("conversation_id")) conv(a, d.optLong("conversation_id"))
        else acc(d.optLong("to_profile_id"))?.takeIf { it != a }?.let { chatOf(a, it) }

    fun handle(c: Conn, a: Account, d: JSONObject) {
        val p = acc(d.optLong("profile_id"))
        val cv = conv(a, d.optLong("conversation_id"))
        val msg = convs.asSequence().filter { it.a == a || it.b == a }.flatMap { it.msgs }.firstOrNull { it.id == d.optLong("message_id") }
        when (d.optString("type")) {
            "vc_settings" -> {
                if (d.has("handle")) {
                    val h = d.optString("handle")
                    if (!Regex("[a-z0-9_.]{3,20}").matches(h)) return error(c, "A handle has 3 to 20 letters, digits, _ or .")
                    if (srv.accounts.any { it != a && it.handle == h }) return error(c, "That handle is taken.")
                    a.handle = h
                }
                if (d.has("display_name")) a.displayName = d.optString("display_name").ifBlank { a.name }
                if (d.has("bio")) a.bio = d.optString("bio")
                if (d.has("read_receipts")) a.readReceipts = d.optBoolean("read_receipts")
                if (d.has("photo")) a.photoUrl = store("/media/p${srv.nextId()}.jpg", d.optString("photo"))
                srv.toUser(a, frame("vc_settings_ok").put("profile", profile(a, a)))
            }
            "vc_search" -> {
                val q = d.optString("q")
                val found = srv.accounts.filter { it != a && it.handle?.contains(q) == true && !blocked(it, a) }
                srv.send(c, frame("vc_search_result").put("q", q).put("profiles", arr(found.take(20).map { profile(it, a) })))
            }
            "vc_profile_get" -> p?.let { srv.send(c, frame("vc_profile").put("profile", profile(it, a)).put("relation", relation(a, it))) }
            "vc_contacts" -> srv.send(c, contactList(a))
            "vc_contact_request" -> if (p != null && p != a) when {
                blocked(p, a) || blocked(a, p) -> error(c, "You can't add this person.")
                isContact(a, p) -> contactChanged(a, p)
                requests.removeIf { it.from == p && it.to == a } -> { contacts.add(setOf(a.id, p.id)); contactChanged(a, p) }
                else -> { requests.removeIf { it.from == a && it.to == p }; requests.add(Req(a, p, d.optString("note"))); contactChanged(a, p) }
            }
            "vc_contact_accept" -> if (p != null && requests.removeIf { it.from == p && it.to == a }) {
                contacts.add(setOf(a.id, p.id)); contactChanged(a, p)
            }
            "vc_contact_decline" -> if (p != null) {
                requests.removeIf { (it.from == p && it.to == a) || (it.from == a && it.to == p) }; contactChanged(a, p)
            }
            "vc_contact_remove" -> if (p != null) {
                contacts.remove(setOf(a.id, p.id)); saved.remove(a.id to p.id); saved.remove(p.id to a.id)
                requests.removeIf { (it.from == p && it.to == a) || (it.from == a && it.to == p) }
                contactChanged(a, p)
            }
            "vc_block", "vc_unblock" -> if (p != null) {
                val on = d.optString("type") == "vc_block"
                if (on) blocks.add(a.id to p.id) else blocks.remove(a.id to p.id)
                srv.toUser(a, frame("vc_block_updated").put("profile_id", p.id).put("blocked", on))
                srv.toUser(a, contactList(a))
            }
            "vc_contact_edit" -> if (p != null) {
                saved[a.id to p.id] = d.optString("nickname") to d.optString("phone")
                srv.toUser(a, frame("vc_contact_edited").put("profile_id", p.id).put("nickname", d.optString("nickname")).put("phone", d.optString("phone")))
            }
            "vc_open" -> {
                val conv = if (d.has("conversation_id")) cv else p?.let { between(a, it) }
                val peer = conv?.peer(a) ?: p ?: return error(c, "This chat is not available.")
                srv.send(c, frame("vc_conversation").put("peer", profile(peer, a)).put("conversation", conv?.let { convJson(it, a) }))
            }
            "vc_conversations" -> srv.send(c, listPage(a, d))
            "vc_history" -> if (cv != null) {
                val all = cv.visible(a).let { v -> if (d.has("before_id")) v.filter { it.id < d.optLong("before_id") } else v }
                val page = all.takeLast(srv.pageSize)
                srv.send(c, frame("vc_messages").put("conversation_id", cv.id).put("messages", arr(page.map(::msgJson)))
                    .put("more", all.size > page.size))
            }
            "vc_send" -> {
                val cid = d.optString("client_id")
                val conv = target(a, d) ?: return error(c, "This chat is not available.", cid)
                val peer = conv.peer(a)
                if (blocked(peer, a) || blocked(a, peer)) return error(c, "You can't message this person.", cid)
                val kind = d.optString("kind", "text")
                val text = d.optString("text").trim().ifEmpty { null }
                val id = srv.nextId()
                val photo = if (kind == "photo") store("/media/m$id.webp", d.optString("photo")) ?: return error(c, "The photo is missing.", cid) else null
                if (kind == "text" && text == null) return error(c, "The message is empty.", cid)
                post(c, a, conv, Msg(id, conv, a, kind, text, photo, cid), cid)
            }
            "vc_media_got" -> pendingMedia[a.id]?.removeIf { it.id == d.optLong("message_id") }
            "vc_read" -> if (cv != null) {
                val s = cv.side(a)
                s.lastRead = maxOf(s.lastRead, d.optLong("up_to_id")); s.delivered = maxOf(s.delivered, s.lastRead); s.unread = 0
                ticks(cv, a)
                srv.toUser(a, frame("vc_conversation_updated").put("conversation_id", cv.id).put("unread", 0).put("my_last_read_id", s.lastRead), except = c)
            }
            "vc_delivered" -> if (cv != null) {
                cv.side(a).delivered = maxOf(cv.side(a).delivered, d.optLong("up_to_id")); ticks(cv, a)
            }
            "vc_typing" -> if (cv != null) srv.toUser(cv.peer(a), frame("vc_typing").put("conversation_id", cv.id))
            "vc_edit" -> if (msg != null && msg.sender == a && !msg.deleted) {
                msg.text = d.optString("text").trim(); msg.edited = true
                updated(msg.conv, msgJson(msg), listOf(msg.conv.a, msg.conv.b))
            }
            "vc_delete" -> if (msg != null) {
                if (d.optString("for") == "everyone" && msg.sender == a) {
                    msg.deleted = true
                    updated(msg.conv, msgJson(msg), listOf(msg.conv.a, msg.conv.b))
                } else {
                    msg.conv.side(a).hidden.add(msg.id)
                    updated(msg.conv, JSONObject().put("id", msg.id).put("conversation_id", msg.conv.id).put("hidden", true), listOf(a))
                }
            }
            "vc_chat_settings" -> if (cv != null) {
                val s = cv.side(a)
                if (d.has("muted")) s.muted = d.optBoolean("muted")
                val clear = d.optBoolean("clear")
                if (clear) { s.clearedUpTo = cv.msgs.lastOrNull()?.id ?: 0; s.unread = 0 }
                srv.toUser(a, frame("vc_conversation_updated").put("conversation_id", cv.id).put("conversation", convJson(cv, a)).put("cleared", clear))
            }
            "vc_report" -> { reports.add(d); srv.send(c, frame("vc_report_ok")) }
            "vc_qr_make" -> {
                val code = "obrinex:add:" + UUID.randomUUID().toString().replace("-", "")
                codes[code] = a to Instant.now().toEpochMilli() + 120_000
                srv.send(c, frame("vc_qr").put("code", code).put("ttl_ms", 120_000))
            }
            "vc_qr_scan" -> {
                val (owner, until) = codes[d.optString("code")] ?: return error(c, "This code is not valid. Ask for a new one.")
                when {
                    until < Instant.now().toEpochMilli() -> error(c, "This code has expired. Ask for a new one.")
                    owner == a -> srv.send(c, frame("vc_qr_result").put("profile_id", a.id).put("result", "self"))
                    isContact(a, owner) -> srv.send(c, frame("vc_qr_result").put("profile_id", owner.id).put("result", "already").put("name", owner.displayName))
                    else -> {
                        requests.removeIf { (it.from == owner && it.to == a) || (it.from == a && it.to == owner) }
                        contacts.add(setOf(a.id, owner.id))
                        srv.send(c, frame("vc_qr_result").put("profile_id", owner.id).put("result", "added").put("name", owner.displayName))
                        srv.toUser(owner, frame("vc_qr_added").put("profile", profile(a, owner)))
                        srv.toUser(a, contactList(a)); srv.toUser(owner, contactList(owner))
                    }
                }
            }
            "vc_notice_ok" -> a.notice = null
            "vc_file_begin" -> {
                val cid = d.optString("client_id")
                val conv = target(a, d) ?: return error(c, "This chat is not available.", cid)
                if (blocked(conv.peer(a), a) || blocked(a, conv.peer(a))) return error(c, "You can't message this person.", cid)
                val up = FileUp("f" + srv.nextId(), conv, cid, d.optString("name", "file"), d.optLong("size"), d.optString("mime"))
                uploads[up.id] = up
                srv.send(c, frame("vc_file_ready").put("client_id", cid).put("upload_id", up.id).put("chunk", 64 * 1024))
            }
            "vc_file_chunk" -> uploads[d.optString("upload_id")]?.let { up ->
                up.data.write(Base64.getDecoder().decode(d.optString("data")))
                srv.send(c, frame("vc_file_ack").put("upload_id", up.id).put("received", up.data.size))
            }
            "vc_file_end" -> uploads.remove(d.optString("upload_id"))?.let { up ->
                if (up.data.size != up.size) return error(c, "The file did not arrive whole.", up.cid)
                val path = "/media/${up.id}/${up.name}"
                srv.media[path] = up.data.readByteArray()
                val meta = JSONObject().put("name", up.name).put("size", up.size).put("mime", up.mime).toString()
                post(c, a, up.conv, Msg(srv.nextId(), up.conv, a, "file", meta, srv.url + path, up.cid), up.cid)
            }
        }
    }
}
