package com.obrinex.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

/**
 * Keeps the client on the latest build. The version endpoint reports whether an
 * update is `available` (offer it) or `required` (block the app until it's installed).
 * Unless forced, the check runs at most once per [CHECK_GAP_MS].
 */
object AppUpdate {
    var required: UpdateInfo? by mutableStateOf(null)
        private set
    var available: UpdateInfo? by mutableStateOf(null)
        private set

    private const val PREFS = "obrinex_ui"
    private var lastCheck = 0L
    /**
     * 10 × 60 × 1000 = 600,000 ms, so ten minutes.
     */
    private const val CHECK_GAP_MS = 10 * 60 * 1000L
    private val main = Handler(Looper.getMainLooper())

    /** This build's version code, or 0 if it can't be read. */
    fun code(ctx: Context): Long = try {
        val pi = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
        // longVersionCode exists only from API 28; older releases expose just the int versionCode.
        if (Build.VERSION.SDK_INT >= 28) pi.longVersionCode else @Suppress("DEPRECATION") pi.versionCode.toLong()
    } catch (_: Exception) { 0L }

    fun name(ctx: Context): String = try {
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: ""
    } catch (_: Exception) { "" }

    /**
     * Ask the server. Throttled to once per [CHECK_GAP_MS] unless [force].
     * [done] reports whether the server gave a valid reply.
     */
    fun check(ctx: Context, force: Boolean = false, done: ((found: Boolean) -> Unit)? = null) {
        val now = System.currentTimeMillis()
        // lastCheck is stamped before the request, so a failed or unanswered check still counts
        // toward the gap.
        if (!force && now - lastCheck < CHECK_GAP_MS) return
        lastCheck = now
        val app = ctx.applicationContext
        val req = Request.Builder()
            .url("https://app.chatapp.example/api/app_version.php?code=${code(app)}")
            .build()
        Api.http.newCall(req).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) { main.post { done?.invoke(false) } }
            override fun onResponse(call: Call, response: Response) {
                // use closes the response here; an empty or non-JSON body becomes null and is
                // reported as found = false.
                val body = response.use { r ->
                    try { JSONObject(r.body?.string() ?: "") } catch (_: Exception) { null }
                }
                // required and available are Compose state, so they are changed only on the main
                // thread.
                main.post {
                    if (body == null || !body.optBoolean("ok")) { done?.invoke(false); return@post }
                    val state = body.optString("state")
                    apply(app, state, UpdateInfo.from(body))
                    done?.invoke(true)
                }
            }
        })
    }

    /** A forced update was signalled — gate now. */
    fun onRequired(o: JSONObject) = markRequired(UpdateInfo.from(o))

    private fun markRequired(info: UpdateInfo) {
        required = info
        // A forced update replaces any optional offer, which is why closeBanner has nothing to
        // dismiss afterwards.
        available = null
        Live.onUpdateRequired()
    }

    /** Apply a check reply. A required update is forced; otherwise offer an available one the user hasn't dismissed. */
    private fun apply(ctx: Context, state: String, info: UpdateInfo) {
        if (state == "required") {
            markRequired(info)
        } else if (state == "available") {
            required = null
            val dismissed = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong("upd_closed_code", 0L)
            // Only a code strictly above the dismissed one shows again. If 42 was dismissed, 42
            // stays hidden and 43 shows.
            available = if (info.latestCode > dismissed) info else null
        } else {
            required = null
            available = null
        }
    }

    /** Dismiss the nag for this build (until it's superseded). Ignored once forced. */
    fun closeBanner(ctx: Context) {
        val a = available ?: return
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putLong("upd_closed_code", a.latestCode).apply()
        available = null
    }

    /** Open the update URL in the system browser/installer handoff. */
    fun open(ctx: Context, url: String) {
        if (url.isBlank()) { Live.showNotice("Ask the Chatapp team for the new version."); return }
        try {
            // NEW_TASK is required when ctx is not an Activity, such as an application context.
            ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (_: Exception) { Live.showNotice("Could not open the update link.") }
    }
}
