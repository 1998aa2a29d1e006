/*
 * Moves file attachments between app-private storage and the server, with background work on two
 * executors whose results are posted back to the main looper. Outgoing files go from pick, which
 * copies a picked URI into a cache outbox and hands it to Vc.sendFile, through start. After that,
 * onReady and onAck take turns with sendPiece, so each upload has one chunk in flight, read at the
 * offset the server last reported. onSent then moves the copy to the message's data file. Incoming
 * files stream through fetch into a .part file that is renamed into place. The maps ups, byUpload,
 * fetching and progress are only changed inside main-looper posts from the background work.
 */
package com.obrinex.app

import android.content.ActivityNotFoundException
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.util.Base64
import androidx.compose.runtime.mutableStateMapOf
import androidx.core.content.FileProvider
import okhttp3.Request
import org.json.JSONObject
import java.io.File
import java.io.RandomAccessFile
import java.util.HashMap
import java.util.HashSet
import java.util.concurrent.Executors

/**
 * The file plane: upload outgoing files in chunks, receive and save incoming files to
 * app-private storage, and drive per-message progress.
 */
object VcFiles {
    /**
     * 25 shifted left by 20 is 26,214,400 bytes, the 25 MB named in the notices.
     */
    const val MAX_BYTES = 25L shl 20

    /**
     * One thread, so file reads and base64 encoding run one at a time in the order they were
     * submitted.
     */
    private val io = Executors.newSingleThreadExecutor()  // disk + base64, off the main thread
    private val net = Executors.newFixedThreadPool(2)     // file downloads
    private val main = Handler(Looper.getMainLooper())

    /** cid (uploads) and "d<msgId>" (downloads) -> 0..1, drives both progress rings. */
    val progress = mutableStateMapOf<String, Float>()

    /**
     * State for one upload; size is fixed at start from file.length(), and chunk stays at 512 KiB
     * until onReady supplies a value.
     */
    private class Up(val cid: String, val file: File, val size: Long) {
        var uploadId: String? = null
        var chunk = 512 * 1024
    }

    private val ups = HashMap<String, Up>()        // by cid
    /**
     * Lets onAck find an upload by the server's id; forget removes the entry together with the one
     * in ups.
     */
    private val byUpload = HashMap<String, Up>()   // by upload_id once the server assigns one
    /**
     * Message ids with a download in progress, so repeated fetch calls for one message start only
     * one transfer.
     */
    private val fetching = HashSet<Long>()

    /**
     * Copy the picked content into the private outbox, read its metadata, and hand it to
     * Vc.sendFile.
     */
    fun pick(ctx: Context, uri: Uri) {
        val app = ctx.applicationContext
        io.execute {
            var name = "file"
            // -1 means the provider gave no size, so only the copy loop enforces the limit.
            var size = -1L
            try {
                app.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use { c ->
                    if (c.moveToFirst()) {
                        val ni = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                        val si = c.getColumnIndex(OpenableColumns.SIZE)
                        if (ni >= 0 && !c.isNull(ni)) name = c.getString(ni) ?: "file"
                        if (si >= 0 && !c.isNull(si)) size = c.getLong(si)
                    }
                }
            } catch (_: Exception) { }
            val mime = app.contentResolver.getType(uri) ?: "application/octet-stream"

            // Rejects a reported oversize file before copying anything; an unknown size (-1)
            // passes this check.
            if (size > MAX_BYTES) { main.post { Live.showNotice("Files can be up to 25 MB.") }; return@execute }
            val outDir = File(app.cacheDir, "outbox").apply { mkdirs() }
            // nanoTime keeps outbox names distinct between picks; the display name travels only in
            // meta.
            val out = File(outDir, "pick_${System.nanoTime()}.file")
            var copied = 0L
            try {
                app.contentResolver.openInputStream(uri)?.use { input ->
                    out.outputStream().use { output ->
                        val buf = ByteArray(64 * 1024)
                        while (true) {
                            val n = input.read(buf)
                            if (n < 0) break
                            copied += n
                            // The buffer that crosses the limit is not written, and copied stays
                            // above MAX_BYTES, so the check below rejects the file.
                            if (copied > MAX_BYTES) break // stop once over the limit
                            output.write(buf, 0, n)
                        }
                    }
                } ?: run { out.delete(); main.post { Live.showNotice("Could not read that file.") }; return@execute }
            } catch (_: Exception) { out.delete(); main.post { Live.showNotice("Could not read that file.") }; return@execute }
            // An empty or unreadable stream yields zero bytes and is treated as a read failure.
            if (copied == 0L) { out.delete(); main.post { Live.showNotice("Could not read that file.") }; return@execute }
            if (copied > MAX_BYTES) { out.delete(); main.post { Live.showNotice("Files can be up to 25 MB.") }; return@execute }

            // size is the byte count actually copied, not the provider's figure, and the name is
            // cut to 120 characters.
            val meta = JSONObject().put("name", name.take(120)).put("size", copied).put("mime", mime).toString()
            main.post { Vc.sendFile(meta, out) }
        }
    }

    /** Announce the upload; chunks follow once the server reports it ready (onReady). */
    fun start(m: VcMessage, convId: Long?, peerId: Long?): Boolean {
        val cid = m.clientId ?: return false
        val file = m.localFile?.let(::File) ?: return false
        val info = fileInfo(m) ?: return false
        if (!file.isFile) return false
        // Restarting a cid drops its old record and the mapping for the old upload id, so acks for
        // that id are ignored.
        ups.remove(cid)?.let { u -> u.uploadId?.let(byUpload::remove) }
        val up = Up(cid, file, file.length())
        ups[cid] = up
        progress[cid] = 0f
        val o = JSONObject().put("type", "vc_file_begin").put("client_id", cid)
            .put("name", info.name).put("size", up.size).put("mime", info.mime)
        // A conversation id takes priority; with neither a conversation nor a peer id, start
        // returns false.
        if (convId != null) o.put("conversation_id", convId) else o.put("to_profile_id", peerId ?: return false)
        return Live.sendVc(o)
    }

    fun onReady(d: JSONObject) {
        val up = ups[d.optString("client_id")] ?: return
        up.uploadId = d.optString("upload_id")
        // Clamps to 16 KiB through 512 KiB; a server value of 1,048,576 becomes 524,288 and 4,096
        // becomes 16,384, while a missing value keeps the current size.
        up.chunk = d.optInt("chunk", up.chunk).coerceIn(16 * 1024, 512 * 1024)
        // optString yields an empty string rather than null, so the assertion holds.
        byUpload[up.uploadId!!] = up
        // Only the first chunk starts here; later chunks are driven by onAck.
        sendPiece(up, 0)
    }

    fun onAck(d: JSONObject) {
        val up = byUpload[d.optString("upload_id")] ?: return
        val got = d.optLong("received")
        // With size 1,000,000 and 524,288 received, progress is about 0.52; a zero-byte file reads
        // as complete.
        progress[up.cid] = if (up.size > 0) (got.toFloat() / up.size).coerceIn(0f, 1f) else 1f
        // The server's received count is used as the next offset, so each chunk resumes exactly
        // where the server stands.
        if (got >= up.size) Live.sendVc(JSONObject().put("type", "vc_file_end").put("upload_id", up.uploadId))
        else sendPiece(up, got)
    }

    private fun sendPiece(up: Up, offset: Long) {
        io.execute {
            val b64 = try {
                RandomAccessFile(up.file, "r").use { raf ->
                    raf.seek(offset)
                    // The last chunk is shorter; for size 1,200,000 with chunk 524,288 at offset
                    // 1,048,576 it reads 151,424 bytes. readFully throws if the file has shrunk,
                    // which gives null here.
                    val buf = ByteArray(minOf(up.chunk.toLong(), up.size - offset).toInt())
                    raf.readFully(buf)
                    Base64.encodeToString(buf, Base64.NO_WRAP)
                }
            } catch (_: Exception) { null }
            main.post {
                // Identity comparison: forget or a restart of the same cid has replaced or removed
                // this record.
                if (ups[up.cid] !== up) return@post // cancelled while we read
                val sent = b64 != null && Live.sendVc(JSONObject().put("type", "vc_file_chunk").put("upload_id", up.uploadId).put("data", b64))
                // A failed read or send clears the upload state and marks the message failed.
                if (!sent) { forget(up.cid); Vc.markFailed(up.cid) }
            }
        }
    }

    /** Move the sent file into the message's data file and mark it ready. */
    fun onSent(cid: String, convId: Long?, msgId: Long?, localPath: String?) {
        // The caller's path wins; otherwise the outbox file of the live upload is used.
        val srcPath = localPath ?: ups[cid]?.file?.absolutePath
        // Clears upload state before the null checks, so it is dropped even when the message
        // cannot be stored.
        forget(cid)
        if (convId == null || msgId == null || srcPath == null) return
        val src = File(srcPath)
        val dst = VcMedia.dataFile(convId, msgId) ?: return
        try {
            dst.parentFile?.mkdirs()
            // renameTo can fail, for example across file systems, so the file is copied and the
            // source deleted instead.
            if (!src.renameTo(dst)) { src.copyTo(dst, overwrite = true); src.delete() }
            VcMedia.ready[msgId] = true
        } catch (_: Exception) { }
    }

    fun onFailed(cid: String) = forget(cid)

    fun onDisconnected() {
        // Iterates over a copy of the keys because forget removes entries from ups.
        ups.keys.toList().forEach { cid -> forget(cid); Vc.markFailed(cid) }
    }

    private fun forget(cid: String) {
        ups.remove(cid)?.let { u -> u.uploadId?.let(byUpload::remove) }
        progress.remove(cid)
    }

    fun isSending(cid: String?): Boolean = cid != null && ups.containsKey(cid)

    /** Delete the message's outbox copy. */
    fun dropOutbox(m: VcMessage) { m.localFile?.let { File(it).delete() } }

    // ------------------------------------------------------------------ downloads / open / save

    fun has(m: VcMessage): Boolean = VcMedia.dataFile(m.conversationId, m.id)?.isFile == true

    fun fetch(convId: Long, msgId: Long, url: String) {
        val target = VcMedia.dataFile(convId, msgId) ?: return
        // Already on disk, so the message is notified without a download.
        if (target.isFile) { Vc.mediaGot(msgId); return }
        // add returns false when a download for this message is already running.
        if (!fetching.add(msgId)) return
        val key = "d$msgId"
        progress[key] = 0f
        net.execute {
            var ok = false
            // Downloading into a .part file keeps a half-written target from passing the isFile
            // checks in has, open and saveToDownloads.
            val part = File(target.parentFile, "$msgId.part")
            try {
                target.parentFile?.mkdirs()
                Api.http.newCall(Request.Builder().url(url).build()).execute().use { resp ->
                    val body = resp.body
                    if (resp.isSuccessful && body != null) {
                        // contentLength is -1 when the length is unknown, and then no progress
                        // updates are posted.
                        val total = body.contentLength()
                        var done = 0L
                        var lastTick = 0L
                        body.byteStream().use { input ->
                            part.outputStream().use { output ->
                                val buf = ByteArray(64 * 1024)
                                while (true) {
                                    val n = input.read(buf)
                                    if (n < 0) break
                                    output.write(buf, 0, n)
                                    done += n
                                    val now = System.currentTimeMillis()
                                    // Posts at most one progress update per 150 ms to avoid
                                    // flooding the main thread.
                                    if (total > 0 && now - lastTick > 150) {
                                        lastTick = now
                                        val p = (done.toFloat() / total).coerceIn(0f, 1f)
                                        main.post { progress[key] = p }
                                    }
                                }
                            }
                        }
                        // An empty body counts as a failure, just like a failed rename.
                        ok = done > 0 && part.renameTo(target)
                    }
                }
            } catch (_: Exception) { }
            // Removes any partial data after an error or an unsuccessful response.
            if (!ok) part.delete()
            // Clears the in-flight flag and progress entry whether or not the download succeeded,
            // so a later fetch can retry.
            main.post {
                fetching.remove(msgId)
                progress.remove(key)
                if (ok) { VcMedia.ready[msgId] = true; Vc.mediaGot(msgId) }
            }
        }
    }

    fun open(ctx: Context, m: VcMessage) {
        val f = VcMedia.dataFile(m.conversationId, m.id)?.takeIf { it.isFile }
            ?: return Live.showNotice("This file is not on this phone.")
        val info = fileInfo(m)
        try {
            // The authority must match the FileProvider declared for this package, or
            // getUriForFile throws and the generic notice is shown.
            val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.files", f)
            val view = Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, info?.mime ?: "application/octet-stream")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // NEW_TASK is needed because ctx may not be an Activity.
            ctx.startActivity(Intent.createChooser(view, info?.name ?: "Open with").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (_: ActivityNotFoundException) {
            Live.showNotice("No app on this phone can open this file type.")
        } catch (_: Exception) {
            Live.showNotice("Could not open the file.")
        }
    }

    /** Copy the cached file into the public Downloads folder. True on success. */
    fun saveToDownloads(ctx: Context, m: VcMessage): Boolean {
        val src = VcMedia.dataFile(m.conversationId, m.id)?.takeIf { it.isFile } ?: return false
        val info = fileInfo(m) ?: return false
        return try {
            // Before Android Q, this writes straight to the public Downloads directory; from Q on,
            // it goes through MediaStore.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                @Suppress("DEPRECATION")
                val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Obrinex")
                dir.mkdirs()
                val name = downloadName(info.name)
                var out = File(dir, name)
                var i = 1
                // Appends a counter before the last extension: "a.pdf" becomes "a (1).pdf", then
                // "a (2).pdf", and a name with no dot becomes "a (1)".
                while (out.exists()) {
                    out = File(dir, name.substringBeforeLast('.') + " ($i)" + if (name.contains('.')) ".${name.substringAfterLast('.')}" else "")
                    i++
                }
                src.copyTo(out, overwrite = false)
                true
            } else {
                val cv = ContentValues().apply {
                    put(MediaStore.Downloads.DISPLAY_NAME, info.name)
                    put(MediaStore.Downloads.MIME_TYPE, info.mime)
                    put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/Obrinex")
                    // The pending flag keeps the item hidden from other apps until the copy
                    // finishes and the update below clears it.
                    put(MediaStore.Downloads.IS_PENDING, 1)
                }
                val uri = ctx.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv) ?: return false
                ctx.contentResolver.openOutputStream(uri)?.use { o -> src.inputStream().use { it.copyTo(o) } } ?: return false
                cv.clear(); cv.put(MediaStore.Downloads.IS_PENDING, 0)
                ctx.contentResolver.update(uri, cv, null, null)
                true
            }
        } catch (_: Exception) { false }
    }

    /** The last path segment of a sender-supplied name, so the copy stays in the Downloads folder. */
    private fun downloadName(name: String): String {
        // "../../x.txt" becomes "x.txt", and "dir\.." reduces to "..", which falls back to "file".
        val base = name.substringAfterLast('/').substringAfterLast('\\')
        return if (base.isEmpty() || base == "." || base == "..") "file" else base
    }
}
