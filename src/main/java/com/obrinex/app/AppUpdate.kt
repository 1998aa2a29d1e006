package com.obrinex.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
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
            .url("${Api.base}/api/app_version.php?code=${code(app)}")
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

/** Full-screen block shown when the installed version is no longer
 *  supported. Offers to open the update link or to check again. */
@Composable
fun UpdateRequiredScreen(info: UpdateInfo) {
    val vc = LocalVc.current
    val ctx = LocalContext.current
    // Disables "Check again" while a check is running, so repeated taps can't start overlapping
    // checks. The callback clears it on both success and failure, so the button always becomes
    // usable again.
    var checking by remember { mutableStateOf(false) }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(vc.bg)
            .padding(28.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("Obrinex", color = vc.accent, fontSize = 30.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(24.dp))
        Text(
            "Please update Obrinex",
            color = vc.text,
            fontSize = 20.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(10.dp))
        // A blank latestName is dropped together with its leading space. For example, "2.1" gives
        // "Install the new version 2.1 to keep using Obrinex." and a blank name gives "Install the
        // new version to keep using Obrinex."
        Text(
            "This version (${AppUpdate.name(ctx)}) is no longer supported." +
                " Install the new version${if (info.latestName.isNotBlank()) " " + info.latestName else ""}" +
                " to keep using Obrinex.",
            color = vc.text2,
            fontSize = 14.sp,
            textAlign = TextAlign.Center
        )
        // The spacer sits inside this check, so a blank note leaves no extra gap.
        if (info.note.isNotBlank()) {
            Spacer(Modifier.height(10.dp))
            Text(info.note, color = vc.dim, fontSize = 13.sp, textAlign = TextAlign.Center)
        }
        Spacer(Modifier.height(26.dp))
        Button(
            onClick = { AppUpdate.open(ctx, info.url) },
            modifier = Modifier.fillMaxWidth().height(48.dp),
            shape = RoundedCornerShape(24.dp),
            colors = ButtonDefaults.buttonColors(containerColor = vc.accent, contentColor = vc.onAccent)
        ) { Text("Update Obrinex") }
        Spacer(Modifier.height(8.dp))
        // Manual re-check: a failed check shows a notice; a successful one
        // with no remaining requirement resumes the normal flow.
        TextButton(
            onClick = {
                checking = true
                AppUpdate.check(ctx, true) { ok ->
                    checking = false
                    if (!ok) {
                        Live.showNotice(
                            "Can't reach Obrinex. Please check your internet connection."
                        )
                    } else if (AppUpdate.required == null) {
                        // Resumes only when the check succeeded and no requirement remains. If the
                        // new result still requires an update, nothing happens and this screen
                        // stays up.
                        Live.retryAfterUpdate()
                    }
                }
            },
            enabled = !checking
        ) {
            Text(if (checking) "Checking…" else "Check again", color = vc.dim, fontSize = 13.sp)
        }
        NoticeBar()
    }
}

/** Banner shown while a newer version is available. Tapping update opens
 *  the update link; the close button hides the banner. */
@Composable
fun UpdateBanner() {
    // The banner draws only while an update is available. When AppUpdate.available is null it
    // returns before reading any theme or context.
    val a = AppUpdate.available ?: return
    val vc = LocalVc.current
    val ctx = LocalContext.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(vc.accent.copy(alpha = 0.14f))
            .padding(start = 14.dp, top = 4.dp, bottom = 4.dp, end = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) with maxLines = 2 lets the text take only the room left beside the two
        // buttons. A long note is cut off after two lines instead of pushing the buttons out of
        // the row.
        Text(
            "New version${if (a.latestName.isNotBlank()) " " + a.latestName else ""} available" +
                (if (a.note.isNotBlank()) " — " + a.note else ""),
            modifier = Modifier.weight(1f),
            color = vc.text,
            fontSize = 13.sp,
            maxLines = 2
        )
        Spacer(Modifier.width(6.dp))
        TextButton(onClick = { AppUpdate.open(ctx, a.url) }) {
            Text("Update", color = vc.accent, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
        TextButton(onClick = { AppUpdate.closeBanner(ctx) }) {
            Text("✕", color = vc.dim, fontSize = 14.sp)
        }
    }
}
