/* STAND-IN server, live-chat part (see StandInServer.kt): visitors, chats and the admin_* protocol. */
package com.obrinex.stub

import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.io.ByteArrayInputStream
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64
import javax.imageio.ImageIO
import org.json.JSONObject

class Visitor(val sid: String, val ip: String, val o: JSONObject) {
    val connectedAt = now()
    /** What the visitor's chat window shows: every reply sent to them. */
    val inbox = ArrayList<JSONObject>()
    fun json(): JSONObject = JSONObject().put("sid", sid).put("ip_address", ip).put("connected_at", connectedAt).apply {
        for (k in listOf("country", "page_url", "page_title", "source", "visitor_name", "visitor_email", "visitor_userid",
            "visitor_phone", "browser", "device")) put(k, o.opt(k))
    }
}

class Chat(val sid: String, val visitor: Visitor) {
    var mode = "ai"
    var assigned: Account? = null
    val createdAt = now()
    var lastActivity = createdAt
    var endedAt = ""
    var endedBy: String? = null
    val messages = ArrayList<JSONObject>()
    fun last() = messages.lastOrNull()
    fun json(): JSONObject = visitor.json().put("mode", mode).put("assigned_admin_id", assigned?.id)
        .put("created_at", createdAt).put("last_activity", lastActivity)
        .put("last_message", last()?.optString("message")).put("last_message_replier", last()?.optString("replier"))
    fun historyJson(): JSONObject = visitor.json().put("mode", mode).put("created_at", createdAt).put("ended_at", endedAt)
        .put("assigned_admin_name", endedBy).put("msg_count", messages.size)
        .put("last_message", last()?.optString("message")).put("last_message_replier", last()?.optString("replier"))
}

class Ban(val id: Long, val ip: String, val reason: String, val by: String, val bannedAt: String, val ends: String) {
    var count = 0
    fun json(): JSONObject = JSONObject().put("id", id).put("ip", ip).put("reason", reason).put("by", by)
        .put("status", if (ends > now()) "active" else "expired").put("count", count).put("banned_at", bannedAt).put("ends", ends)
}

private class Upload(val id: String, val site: Site, val sid: String, val cid: String, val name: String, val size: Long) {
    val data = okio.Buffer()
}

class LiveDesk(private val srv: StandInServer) {
    private val uploads = HashMap<String, Upload>()

    fun init(c: Conn, d: JSONObject) {
        val a = srv.tokens[d.optString("app_token")]
        if (a == null || a.site.key != d.optString("site_key")) { c.ws.close(4001, "auth"); return }
        if (d.optLong("app_code") < srv.minCode) { srv.send(c, srv.updateInfo().put("type", "app_update_required")); return }
        c.account = a; c.admin = true
        val s = a.site
        srv.send(c, frame("admin_init_ok"))
        srv.send(c, frame("admin_snapshot").put("sessions", arr(s.chats.values.map { it.json() })))
        srv.send(c, frame("visitor_snapshot").put("visitors", arr(s.visitors.values.map { it.json() })))
        srv.send(c, frame("ban_status_snapshot").put("banned_ips", JSONObject().apply { s.bans.forEach { put(it.ip, true) } }))
        srv.send(c, quickReplies(s))
    }

    fun quickReplies(s: Site): JSONObject = frame("quick_replies").put("quick_replies", arr(s.shortcuts.sortedBy { it.optInt("n") }))

    private fun message(replier: String, text: String, type: String = "text") = JSONObject().put("id", srv.nextId())
        .put("replier", replier).put("message", text).put("msg_type", type).put("created_at", now())

    private fun outgoing(s: Site, chat: Chat, m: JSONObject, clientId: String? = null) {
        chat.messages.add(m); chat.lastActivity = now(); chat.visitor.inbox.add(m)
        srv.toAgents(s, frame("outgoing_message").put("sid", chat.sid).put("text", m.optString("message"))
            .put("replier", m.optString("replier")).put("msg_type", m.optString("msg_type")).put("file", m.opt("file"))
            .put("client_id", clientId))
    }

    private fun end(s: Site, chat: Chat, by: Account?) {
        s.chats.remove(chat.sid)
        chat.endedAt = now(); chat.endedBy = chat.assigned?.name ?: by?.name
        chat.visitor.inbox.add(message("system", "The chat has ended."))
        s.history.add(chat)
        s.visitors.remove(chat.sid)
        srv.toAgents(s, frame("session_closed").put("sid", chat.sid))
        srv.toAgents(s, frame("visitor_offline").put("sid", chat.sid))
    }

    private fun updated(s: Site, chat: Chat) =
        srv.toAgents(s, frame("session_updated").put("sid", chat.sid).put("mode", chat.mode).put("assigned_admin_id", chat.assigned?.id))

    /** Ended chats newest first, after the (ended_at, sid) cursor when one is given. */
    private fun page(list: List<Chat>, d: JSONObject): Pair<List<Chat>, Boolean> {
        val sorted = list.sortedWith(compareByDescending<Chat> { it.endedAt }.thenByDescending { it.sid })
        val at = d.optString("before_ended_at"); val sid = d.optString("before_sid")
        val rest = if (d.has("before_sid")) sorted.filter { it.endedAt < at || (it.endedAt == at && it.sid < sid) } else sorted
        return rest.take(srv.pageSize) to (rest.size > srv.pageSize)
    }

    fun handle(c: Conn, a: Account, d: JSONObject) {
        val s = a.site
        val sid = d.optString("sid")
        val chat = s.chats[sid]
        when (d.optString("type")) {
            "admin_open_session" -> {
                val m = (chat ?: s.history.lastOrNull { it.sid == sid })?.messages ?: emptyList()
                srv.send(c, frame("session_transcript").put("sid", sid).put("messages", arr(m)))
            }
            "admin_claim" -> when {
                chat == null -> srv.send(c, frame("admin_error").put("text", "This chat has ended."))
                chat.assigned != null && chat.assigned != a -> srv.send(c, frame("claim_failed").put("sid", sid))
                else -> { chat.assigned = a; chat.mode = "human"; updated(s, chat) }
            }
            "admin_handback" -> if (chat == null || chat.assigned != a) srv.send(c, frame("handback_failed").put("sid", sid))
                else { chat.assigned = null; chat.mode = "pending_human"; updated(s, chat) }
            "admin_handback_all_chats" -> s.chats.values.filter { it.assigned == a }
                .forEach { it.assigned = null; it.mode = "pending_human"; updated(s, it) }
            "admin_end_chat" -> chat?.let { end(s, it, a) }
            "admin_end_all_chats" -> s.chats.values.toList().forEach { end(s, it, a) }
            "admin_message" -> if (chat == null) srv.send(c, frame("admin_error").put("text", "This chat has ended."))
                else outgoing(s, chat, message("agent", d.optString("text")))
            "admin_start_chat" -> {
                val v = s.visitors[sid]
                if (v == null || chat != null) { srv.send(c, frame("start_chat_failed").put("sid", sid)); return }
                val ch = Chat(sid, v).apply { mode = "human"; assigned = a }
                ch.messages.add(message("agent", d.optString("text"))); v.inbox.add(ch.messages.last())
                s.chats[sid] = ch
                srv.toAgents(s, frame("new_session").put("session", ch.json()))
            }
            "admin_history" -> {
                val (rows, more) = page(s.history, d)
                srv.send(c, frame("history_result").put("sessions", arr(rows.map { it.historyJson() })).put("more", more))
            }
            "admin_search" -> {
                val q = d.optString("q").trim()
                val hits = s.history.filter { ch -> snippet(ch, q) != null }
                val (rows, more) = if (q.length < 3) emptyList<Chat>() to false else page(hits, d)
                srv.send(c, frame("search_result").put("q", q).put("page", if (d.has("before_sid")) "next" else "first")
                    .put("sessions", arr(rows.map { it.historyJson().put("status", "closed").put("match", snippet(it, q)) })).put("more", more))
            }
            "admin_ban_ip" -> {
                val ip = d.optString("ip_address")
                val ends = stampOf(Instant.now().plus(d.optLong("days", 1), ChronoUnit.DAYS))
                s.bans.removeIf { it.ip == ip }
                s.bans.add(Ban(srv.nextId(), ip, d.optString("reason"), a.name, now(), ends))
                srv.toAgents(s, frame("ban_status_updated").put("ip_address", ip).put("banned", true))
            }
            "admin_unban_ip" -> unban(s, d.optString("ip_address"))
            "admin_push_token" -> a.pushToken = d.optString("fcm_token")
            "admin_file_begin" -> {
                val cid = d.optString("client_id")
                if (chat == null) { srv.send(c, frame("admin_file_error").put("client_id", cid).put("text", "This chat has ended.")); return }
                val up = Upload("u" + srv.nextId(), s, sid, cid, d.optString("name", "file"), d.optLong("size"))
                uploads[up.id] = up
                srv.send(c, frame("admin_file_ready").put("client_id", cid).put("upload_id", up.id).put("chunk", 64 * 1024))
            }
            "admin_file_chunk" -> uploads[d.optString("upload_id")]?.let { up ->
                up.data.write(Base64.getDecoder().decode(d.optString("data")))
                srv.send(c, frame("admin_file_ack").put("upload_id", up.id).put("received", up.data.size))
            }
            "admin_file_end" -> uploads.remove(d.optString("upload_id"))?.let { up ->
                val ch = up.site.chats[up.sid]
                if (ch == null || up.data.size != up.size) {
                    srv.send(c, frame("admin_file_error").put("client_id", up.cid).put("text", "The file could not be sent."))
                    return
                }
                val path = "/media/${up.id}/${up.name}"
                srv.media[path] = up.data.readByteArray()
                outgoing(s, ch, message("agent", up.name, "file").put("file", JSONObject().put("size", up.size).put("url", srv.url + path)), up.cid)
            }
        }
    }

    fun unban(s: Site, ip: String) {
        if (s.bans.removeIf { it.ip == ip }) srv.toAgents(s, frame("ban_status_updated").put("ip_address", ip).put("banned", false))
    }

    private fun snippet(ch: Chat, q: String): String? =
        ch.messages.map { it.optString("message") }.firstOrNull { it.contains(q, true) }
            ?: listOf("visitor_name", "visitor_email").map { ch.visitor.o.optString(it) }.firstOrNull { it.contains(q, true) }

    /** The text of a QR code in the image, the stand-in's OCR; null when it holds none. */
    private fun readText(png: ByteArray): String? = try {
        val img = ImageIO.read(ByteArrayInputStream(png))
        val px = img.getRGB(0, 0, img.width, img.height, null, 0, img.width)
        QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(img.width, img.height, px)))).text
    } catch (_: Exception) { null }

    /** The visitor side: connect, say something (or send an image), ask for a human, leave, read replies. */
    fun visitorApi(op: String, b: JSONObject, query: String?): JSONObject {
        if (op == "connect.php") {
            val s = srv.accounts.map { it.site }.firstOrNull { it.key == b.optString("site_key") } ?: return srv.fail("Unknown site.")
            val ip = b.optString("ip", "203.0.113.${(srv.nextId() % 200) + 1}")
            s.banned(ip)?.let { it.count++; return srv.fail("You can't use this chat.") }
            val v = Visitor("v" + srv.nextId(), ip, JSONObject().put("country", b.optString("country", "NL"))
                .put("page_url", b.optString("page_url", "https://shop.example/")).put("page_title", b.optString("page_title", "Shop"))
                .put("source", b.opt("source")).put("visitor_name", b.opt("name")).put("visitor_email", b.opt("email"))
                .put("browser", b.optString("browser", "Firefox")).put("device", b.optString("device", "Desktop")))
            s.visitors[v.sid] = v
            srv.toAgents(s, frame("visitor_online").put("visitor", v.json()))
            return srv.ok().put("sid", v.sid)
        }
        val sid = b.optString("sid", query.orEmpty())
        val s = srv.accounts.map { it.site }.firstOrNull { it.visitors.containsKey(sid) || it.history.any { h -> h.sid == sid } }
            ?: return srv.fail("Unknown visitor.")
        val v = s.visitors[sid] ?: return srv.fail("The chat has ended.").put("messages", arr(s.history.last { it.sid == sid }.visitor.inbox))
        when (op) {
            "messages.php" -> return srv.ok().put("messages", arr(v.inbox))
            "leave.php" -> { s.visitors.remove(sid); srv.toAgents(s, frame("visitor_offline").put("sid", sid)) }
            "info.php" -> {
                for (k in listOf("name", "email", "userid", "phone")) if (b.has(k)) v.o.put("visitor_$k", b.optString(k))
                srv.toAgents(s, v.json().put("type", "visitor_info"))
            }
            "human.php" -> s.chats[sid]?.let { it.mode = "pending_human"; it.assigned = null; updated(s, it) }
            "message.php" -> {
                s.banned(v.ip)?.let { it.count++; return srv.fail("You can't use this chat.") }
                val image = b.optString("image").takeIf { it.isNotEmpty() }?.let { Base64.getDecoder().decode(it) }
                val m = message("human", b.optString("text"), if (image != null) "image" else "text")
                if (image != null) { srv.media["/media/${m.optLong("id")}.png"] = image; m.put("path_url", "media/${m.optLong("id")}.png") }
                val fresh = !s.chats.containsKey(sid)
                val ch = s.chats.getOrPut(sid) { Chat(sid, v) }
                ch.messages.add(m); ch.lastActivity = now()
                if (fresh) srv.toAgents(s, frame("new_session").put("session", ch.json()))
                srv.toAgents(s, frame("visitor_message").put("sid", sid).put("msg_id", m.optLong("id"))
                    .put("msg_type", m.optString("msg_type")).put("text", m.optString("message")).put("path_url", m.opt("path_url")))
                image?.let(::readText)?.let { t ->
                    m.put("ocr_text", t)
                    srv.toAgents(s, frame("ocr_result").put("sid", sid).put("msg_id", m.optLong("id")).put("ocr_text", t))
                }
            }
            else -> return srv.fail("Unknown call.")
        }
        return srv.ok()
    }
}
