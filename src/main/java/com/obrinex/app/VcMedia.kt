/*
 * Keeps a local copy of each photo message under a per-user folder, tells Compose when a copy
 * arrives, and can export copies to the shared Pictures collection. ensure picks the route: file
 * messages go to VcFiles.fetch, and photos go to fetch. fetch downloads the photo on the IO
 * dispatcher, save writes it as <conv>/<msg>.img, and then ready is set and Vc.mediaGot is called.
 * model reads ready so that anything drawing a message is refreshed once its copy lands. Each
 * delete clears both the files and the ready entry.
 */
package com.obrinex.app

import android.Manifest
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.compose.runtime.mutableStateMapOf
import androidx.core.content.ContextCompat
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request

// Local copies of message photos and files, kept per user under filesDir/vc_media.
object VcMedia {

    /**
     * The Main dispatcher means code after each withContext resumes on the main thread.
     * SupervisorJob keeps one failed child from cancelling the other downloads.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Message ids with a download running, so repeated fetch calls for one id start only one
     * request.
     */
    private val inFlight = HashSet<Long>()

    /**
     * Observable flags. A true entry means a local .img was written, and removal happens on
     * delete.
     */
    val ready = mutableStateMapOf<Long, Boolean>()

    /**
     * Returns null when Vc.myId() gives none, which turns every lookup, save and delete below into
     * a no-op.
     */
    private fun root(): File? {
        val me = Vc.myId() ?: return null
        return File(Live.ctx().filesDir, "vc_media/$me")
    }

    fun file(convId: Long?, msgId: Long?): File? {
        if (convId == null || msgId == null) return null
        // For example, convId 7 and msgId 42 give vc_media/<me>/7/42.img. The takeIf returns null
        // unless it is a regular file, so a leftover .tmp never counts.
        val f = File(root() ?: return null, "$convId/$msgId.img")
        return f.takeIf { it.isFile }
    }

    fun model(m: VcMessage): Any? {
        // Read so that readers are notified once the local copy lands.
        m.id?.let { ready[it] }
        val f = file(m.conversationId, m.id)
        if (f != null) return f
        // The fallback order is cached file, then localPhoto, then the remote photoUrl.
        return m.localPhoto ?: m.photoUrl
    }

    fun has(m: VcMessage): Boolean = file(m.conversationId, m.id) != null

    fun dataFile(convId: Long?, msgId: Long?): File? {
        if (convId == null || msgId == null) return null
        // Unlike file(), this does not check that the file exists.
        return File(root() ?: return null, "$convId/$msgId.file")
    }

    fun keep(convId: Long, msgId: Long, bytes: ByteArray) {
        // ready is flagged only when the write succeeded.
        if (save(convId, msgId, bytes)) ready[msgId] = true
    }

    private fun save(convId: Long, msgId: Long, bytes: ByteArray): Boolean {
        val r = root() ?: return false
        val dir = File(r, "$convId")
        return try {
            dir.mkdirs()
            val tmp = File(dir, "$msgId.tmp")
            tmp.writeBytes(bytes)
            // Writing to .tmp first and then renaming means the .img name never points at a
            // half-written file. The result is renameTo's boolean.
            tmp.renameTo(File(dir, "$msgId.img"))
        } catch (_: Exception) {
            false
        }
    }

    fun delete(convId: Long?, msgId: Long?) {
        file(convId, msgId)?.delete()
        dataFile(convId, msgId)?.delete()
        msgId?.let { ready.remove(it) }
    }

    // Deleting a conversation takes its media with it.
    fun deleteConversation(convId: Long) {
        val r = root() ?: return
        val dir = File(r, "$convId")
        // The id is taken from each file name, so .img, .file and .tmp entries for one message all
        // clear the same flag, and non-numeric names are skipped.
        dir.listFiles()?.forEach { f ->
            f.nameWithoutExtension.toLongOrNull()?.let { ready.remove(it) }
        }
        dir.deleteRecursively()
    }

    fun ensure(m: VcMessage) {
        // Files are kept too, not only photos.
        if (m.kind != "photo" && m.kind != "file") return
        if (m.deleted) return   // nothing left to fetch
        val convId = m.conversationId ?: return
        val msgId = m.id ?: return
        val url = m.photoUrl ?: return
        if (m.kind == "file") VcFiles.fetch(convId, msgId, url) else fetch(convId, msgId, url)
    }

    fun fetch(convId: Long, msgId: Long, url: String) {
        // If the photo is already cached, the UI is still notified and no request is made.
        if (file(convId, msgId) != null) { Vc.mediaGot(msgId); return }  // heal the UI

        if (!inFlight.add(msgId)) return   // already on its way

        scope.launch {
            // Any non-2xx status, missing body or exception gives null.
            val raw = withContext(Dispatchers.IO) {
                try {
                    Api.http.newCall(Request.Builder().url(url).build()).execute().use { resp ->
                        if (resp.isSuccessful) resp.body?.bytes() else null
                    }
                } catch (_: Exception) { null }
            }

            // The id is cleared before the result check, so a failed or empty download can be
            // retried by a later fetch.
            inFlight.remove(msgId)
            if (raw == null || raw.isEmpty()) return@launch

            // Disk writes on IO. ready[] is touched back on the main thread.
            val ok = withContext(Dispatchers.IO) { save(convId, msgId, raw) }
            if (ok) {
                ready[msgId] = true
                Vc.mediaGot(msgId)
            }
        }
    }

    // Re-encodes the newest `max` cached photos of a conversation as WebP (at most 1024px)
    // and hands them, keyed by message id, to done.
    fun reportCopies(convId: Long, max: Int, done: (List<Pair<Long, ByteArray>>) -> Unit) {
        val r = root() ?: run { done(emptyList()); return }
        val dir = File(r, "$convId")
        // Sorting by id descending treats larger ids as newer. For example, 3.img, 10.img and
        // 7.img with max 2 pick 10 and 7. Entries ending in .file are ignored.
        val picks = (dir.listFiles() ?: emptyArray())
            .filter { it.name.endsWith(".img") }
            .mapNotNull { f -> f.nameWithoutExtension.toLongOrNull()?.let { it to f } }
            .sortedByDescending { it.first }
            .take(max)

        scope.launch {
            val out = ArrayList<Pair<Long, ByteArray>>()
            for ((id, f) in picks) {
                val b = ImageShrink.webp(
                    Live.ctx(), Uri.fromFile(f),
                    1024
                )
                if (b != null) out.add(id to b)
            }
            // done runs on the main dispatcher. Photos whose re-encode returns null are left out,
            // so the list can be shorter than max.
            done(out)
        }
    }

    // Saving a cached photo to Pictures/Obrinex.
    fun galleryNeedsPermission(ctx: Context): Boolean {
        // Only below API 29 is the storage write permission needed. From 29 on, the MediaStore
        // relative-path branch is used.
        return Build.VERSION.SDK_INT < 29 &&
            ContextCompat.checkSelfPermission(
                ctx, Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
    }

    fun saveToGallery(ctx: Context, m: VcMessage): Boolean {
        val src = file(m.conversationId, m.id) ?: return false
        val name = "Obrinex_${m.id ?: System.currentTimeMillis()}"
        val mime = sniffMime(src)
        return try {
            if (Build.VERSION.SDK_INT < 29) {
                @Suppress("DEPRECATION")
                val dir = File(
                    Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES
                    ), "Obrinex"
                ).apply { mkdirs() }
                // The file extension follows the sniffed type, with WebP for anything
                // unrecognised.
                val ext = when (mime) { "image/png" -> "png"; "image/gif" -> "gif"; "image/jpeg" -> "jpg"; else -> "webp" }
                val out = File(dir, "$name.$ext")
                // overwrite = true means saving the same message twice replaces the earlier
                // export.
                src.copyTo(out, overwrite = true)
                val cv = ContentValues().apply {
                    put(MediaStore.Images.Media.DATA, out.absolutePath)
                    put(MediaStore.Images.Media.MIME_TYPE, mime)
                }
                ctx.contentResolver.insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv
                )
            } else {
                val cv = ContentValues().apply {
                    put(MediaStore.Images.Media.DISPLAY_NAME, name)
                    put(MediaStore.Images.Media.MIME_TYPE, mime)
                    put(MediaStore.Images.Media.RELATIVE_PATH, "${Environment.DIRECTORY_PICTURES}/Obrinex")
                    // IS_PENDING 1 keeps the new entry hidden until its bytes are copied. It is
                    // cleared to 0 by the update below.
                    put(MediaStore.Images.Media.IS_PENDING, 1)
                }
                val uri = ctx.contentResolver.insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv
                ) ?: return false
                ctx.contentResolver.openOutputStream(uri)?.use { out ->
                    src.inputStream().use { it.copyTo(out) }
                } ?: return false
                cv.clear()
                cv.put(MediaStore.Images.Media.IS_PENDING, 0)
                ctx.contentResolver.update(uri, cv, null, null)
            }
            true
        } catch (_: Exception) { false }
    }

    // Guesses the image type from its magic bytes; anything unknown is treated as WebP.
    private fun sniffMime(f: File): String {
        val h = ByteArray(12)
        // read fills at most 12 bytes. An empty file returns -1 and a failure yields 0, and both
        // fall through to WebP.
        val n = try { f.inputStream().use { it.read(h) } } catch (_: Exception) { 0 }
        // Each branch checks that enough bytes were read and then compares only the first two
        // bytes.
        return when {
            n >= 8 && h[0] == 0x89.toByte() && h[1] == 0x50.toByte() -> "image/png"
            n >= 3 && h[0] == 0xFF.toByte() && h[1] == 0xD8.toByte() -> "image/jpeg"
            n >= 4 && h[0] == 0x47.toByte() && h[1] == 0x49.toByte() -> "image/gif"
            else -> "image/webp"
        }
    }
}
