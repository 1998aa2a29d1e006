package com.obrinex.app

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * SQLite cache of the vc protocol's personal data, scoped to the signed-in
 * identity: the DB file is named after [owner] and is only opened by [open].
 */
object VcCache {
    private const val KEEP_PER_CHAT = 500

    /** Fired on the main thread after each write attempt, so open screens can
     * refresh from the cache. */
    var onChanged: (() -> Unit)? = null
    private val main = Handler(Looper.getMainLooper())

    private var helper: Helper? = null
    private var owner: Long = 0
    /**
     * One thread serialises all writes and async reads in submission order.
     */
    private val io = Executors.newSingleThreadExecutor()

    fun open(ctx: Context, loginId: Long) {
        // A non-positive id, or reopening the same owner, leaves the current cache untouched.
        if (loginId <= 0 || (loginId == owner && helper != null)) return
        close()
        owner = loginId
        // The application context keeps the helper from holding onto a screen's context.
        helper = Helper(ctx.applicationContext, "vc_cache_$loginId.db")
    }

    /** Detaches the current cache; the database itself is closed on the background executor. */
    fun close() {
        val h = helper ?: return
        helper = null
        owner = 0
        // The single-thread executor runs this close only after every write already queued against
        // this helper.
        io.execute { try { h.close() } catch (_: Exception) {} }
    }

    /**
     * Returns null when no cache is open or the database cannot be opened.
     */
    private fun read(): SQLiteDatabase? =
        try { helper?.readableDatabase } catch (_: Exception) { null }

    /**
     * Run one write as a single transaction on the background executor, wrapped
     * so a failure never reaches the caller. [onChanged] is posted afterwards
     * whether or not the write succeeded.
     *
     * [block] receives the already-open database and must NOT call
     * beginTransaction — the transaction is managed here.
     */
    private fun write(block: (SQLiteDatabase) -> Unit) {
        // The helper is captured now, so a write queued before close() or open() still lands in
        // the previous owner's database.
        val h = helper ?: return
        io.execute {
            try {
                val db = h.writableDatabase
                db.beginTransaction()
                try { block(db); db.setTransactionSuccessful() } finally { db.endTransaction() }
            } catch (_: Exception) {}
            // Posted even when the write threw or rolled back, so listeners must re-read rather
            // than assume the change landed.
            main.post { onChanged?.invoke() }
        }
    }

    /** Run [block] against the database on a background thread, then deliver the
     * result on the main thread (or null if the cache is unavailable or the block failed). */
    fun <T> readAsync(block: (SQLiteDatabase) -> T?, done: (T?) -> Unit) {
        val h = helper
        // Without a cache, done runs synchronously on the caller's thread, not via the main
        // handler.
        if (h == null) { done(null); return }
        io.execute {
            val r = try { block(h.readableDatabase) } catch (_: Exception) { null }
            main.post { done(r) }
        }
    }

    /** Escape LIKE wildcards plus the escape char itself, then wrap for a
     * containment match — used to pre-filter rows before the exact predicate. */
    private fun likeArg(q: String): String =
        "%" + q.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%"

    /** Case-insensitive substring search over every non-deleted text or file-name
     * message in the cache, newest first. Uses a LIKE prefilter when the query is
     * plain (ASCII, no JSON-escaped character) so large histories don't get fully parsed;
     * otherwise scans a bounded recent window with the same exact predicate. */
    fun searchMessagesIn(db: SQLiteDatabase, q: String, limit: Int = 60): List<VcMessage> {
        val out = ArrayList<VcMessage>()
        val needle = q.lowercase()
        // Characters that JSON escaping rewrites (quote, backslash, slash, control chars) never
        // appear literally in the stored JSON, so a LIKE on the raw text would miss them, and LIKE
        // ignores case only for ASCII letters; such queries skip the prefilter.
        val plain = q.none { it == '"' || it == '\\' || it == '/' || it.code < 0x20 || it.code > 0x7E }
        // Only the newest 2000 matching rows, or 5000 rows overall, are examined, so older hits
        // can be absent even when fewer than limit are returned.
        val sql = if (plain) "SELECT json FROM messages WHERE json LIKE ? ESCAPE '\\' ORDER BY id DESC LIMIT 2000"
            else "SELECT json FROM messages ORDER BY id DESC LIMIT 5000"
        val args = if (plain) arrayOf(likeArg(q)) else null
        db.rawQuery(sql, args).use { c ->
            while (c.moveToNext() && out.size < limit) {
                val m = VcMessage.from(JSONObject(c.getString(0))) ?: continue
                // Deleted messages and call entries never appear in search results.
                if (m.deleted || m.kind == "call") continue
                // Search the human-visible text: a file message's display name,
                // otherwise its text.
                val s = when (m.kind) { "file" -> fileInfo(m)?.name; else -> m.text } ?: continue
                if (s.lowercase().contains(needle)) out.add(m)
            }
        }
        return out
    }

    /** Call-log lines from the cache, newest first. */
    fun callLinesIn(db: SQLiteDatabase, limit: Int = 300): List<VcMessage> {
        val out = ArrayList<VcMessage>()
        // Prefilter to call-kind JSON cheaply, then parse that small set.
        db.rawQuery("SELECT json FROM messages WHERE json LIKE '%\"call\"%' ORDER BY id DESC LIMIT 1000", null).use { c ->
            while (c.moveToNext() && out.size < limit) {
                val m = VcMessage.from(JSONObject(c.getString(0))) ?: continue
                if (m.kind == "call" && !m.deleted) out.add(m)
            }
        }
        return out
    }

    /** All cached chats, keyed by id. */
    fun conversationsIn(db: SQLiteDatabase): Map<Long, VcConversation> {
        val out = HashMap<Long, VcConversation>()
        db.rawQuery("SELECT json FROM conversations", null).use { c ->
            while (c.moveToNext()) VcConversation.from(JSONObject(c.getString(0)))?.let { out[it.id] = it }
        }
        return out
    }

    fun saveInit(d: JSONObject) {
        val s = d.toString()
        // Row k = 1 holds the init payload; k = 2 holds the saved-contacts map.
        write { ContentValues().apply { put("k", 1); put("json", s) }
            .let { cv -> it.insertWithOnConflict("me", null, cv, SQLiteDatabase.CONFLICT_REPLACE) } }
    }

    fun loadInit(): JSONObject? {
        val db = read() ?: return null
        return try {
            db.rawQuery("SELECT json FROM me WHERE k = 1", null).use { c ->
                if (c.moveToFirst()) JSONObject(c.getString(0)) else null
            }
        } catch (_: Exception) { null }
    }

    fun saveSaved(map: Map<Long, VcSaved>) {
        val j = JSONObject()
        map.forEach { (id, s) -> j.put(id.toString(), JSONObject().put("nickname", s.nickname).put("phone", s.phone)) }
        val s = j.toString()
        write { ContentValues().apply { put("k", 2); put("json", s) }
            .let { cv -> it.insertWithOnConflict("me", null, cv, SQLiteDatabase.CONFLICT_REPLACE) } }
    }

    fun loadSaved(): Map<Long, VcSaved> {
        val db = read() ?: return emptyMap()
        val out = HashMap<Long, VcSaved>()
        try {
            db.rawQuery("SELECT json FROM me WHERE k = 2", null).use { c ->
                if (c.moveToFirst()) {
                    val root = JSONObject(c.getString(0))
                    val it = root.keys()
                    while (it.hasNext()) {
                        val k = it.next()
                        // Non-object values and non-numeric keys are skipped rather than failing
                        // the whole load.
                        val v = root.optJSONObject(k) ?: continue
                        val id = k.toLongOrNull() ?: continue
                        out[id] = VcSaved(v.optString("nickname", ""), v.optString("phone", ""))
                    }
                }
            }
        } catch (_: Exception) {}
        return out
    }

    fun saveConversation(c: VcConversation) {
        val s = c.toJson().toString()
        write { ContentValues().apply { put("id", c.id); put("json", s) }
            .let { cv -> it.insertWithOnConflict("conversations", null, cv, SQLiteDatabase.CONFLICT_REPLACE) } }
    }

    fun replaceConversations(list: List<VcConversation>) {
        val rows = list.map { it.id to it.toJson().toString() }
        write { db ->
            db.delete("conversations", null, null)
            rows.forEach { (id, s) ->
                db.insertWithOnConflict("conversations", null,
                    ContentValues().apply { put("id", id); put("json", s) },
                    SQLiteDatabase.CONFLICT_REPLACE)
            }
        }
    }

    fun loadConversations(): List<VcConversation> {
        val db = read() ?: return emptyList()
        val out = ArrayList<VcConversation>()
        try {
            db.rawQuery("SELECT json FROM conversations", null).use { c ->
                while (c.moveToNext()) VcConversation.from(JSONObject(c.getString(0)))?.let { out.add(it) }
            }
        } catch (_: Exception) {}
        return out
    }

    fun saveMessages(convId: Long, list: List<VcMessage>) {
        // Cache only confirmed messages: skip optimistic (pending) sends and locally
        // failed ones.
        val rows = list.filter { it.id != null && !it.pending && !it.failed }
            .map { it.id!! to it.toJson().toString() }
        // An all-filtered list queues no write, so onChanged does not fire.
        if (rows.isEmpty()) return
        write { db ->
            rows.forEach { (id, s) ->
                db.insertWithOnConflict("messages", null, ContentValues().apply {
                    put("conv", convId); put("id", id); put("json", s)
                }, SQLiteDatabase.CONFLICT_REPLACE)
            }
            // Trim old rows so the cache stays bounded per chat.
            db.execSQL(
                "DELETE FROM messages WHERE conv = ? AND id NOT IN (SELECT id FROM messages WHERE conv = ? ORDER BY id DESC LIMIT $KEEP_PER_CHAT)",
                arrayOf(convId, convId)
            )
        }
    }

    /** Remove a message from the cache. */
    fun deleteMessage(convId: Long?, id: Long) {
        write { db ->
            if (convId != null) db.delete("messages", "conv = ? AND id = ?", arrayOf(convId.toString(), id.toString()))
            else db.delete("messages", "id = ?", arrayOf(id.toString()))  // convId unknown
        }
    }

    /** Drop all cached messages for a chat. */
    fun clearConversation(convId: Long) {
        write { db -> db.delete("messages", "conv = ?", arrayOf(convId.toString())) }
    }

    fun loadMessages(convId: Long, limit: Int = 50): List<VcMessage> {
        val db = read() ?: return emptyList()
        val out = ArrayList<VcMessage>()
        try {
            db.rawQuery("SELECT json FROM messages WHERE conv = ? ORDER BY id DESC LIMIT $limit",
                arrayOf(convId.toString())).use { c ->
                while (c.moveToNext()) VcMessage.from(JSONObject(c.getString(0)))?.let { out.add(it) }
            }
        } catch (_: Exception) {}
        // The query picks the newest rows; reversing returns them oldest first.
        return out.reversed()
    }

    private class Helper(ctx: Context, name: String) :
        SQLiteOpenHelper(ctx, name, null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE me (k INTEGER PRIMARY KEY, json TEXT NOT NULL)")
            db.execSQL("CREATE TABLE conversations (id INTEGER PRIMARY KEY, json TEXT NOT NULL)")
            // The key is (conv, id), so the same message id in two chats is stored twice.
            db.execSQL("CREATE TABLE messages (conv INTEGER NOT NULL, id INTEGER NOT NULL, json TEXT NOT NULL, PRIMARY KEY (conv, id))")
        }
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            // Any version change discards every cached row and recreates the empty schema.
            db.execSQL("DROP TABLE IF EXISTS me")
            db.execSQL("DROP TABLE IF EXISTS conversations")
            db.execSQL("DROP TABLE IF EXISTS messages")
            onCreate(db)
        }
    }
}
