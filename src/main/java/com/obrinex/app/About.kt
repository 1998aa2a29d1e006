/*
 * Builds the full-screen About overlay and the support helpers behind it. appInfoText condenses
 * version, device and signed-in account into plain text, which is used both by the "Copy app info"
 * button and as the footer of support emails. AboutScreen keeps two pieces of local state for the
 * update check, reads Live.session and AppUpdate directly while composing, and closes itself by
 * clearing AboutUi.open. Links and email go out through implicit intents, and failures are
 * reported through Live.showNotice rather than thrown.
 */
package com.obrinex.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Calendar

/** Display name for the account type; empty for unknown types. */
private fun roleName(ctype: String?): String = when (ctype) {
    "owner" -> "Owner"
    "admin" -> "Team member"
    else -> ""
}

/** Plain-text summary of app version, device and account, used for support. */
fun appInfoText(ctx: Context): String = buildString {
    // Read once so the null check and the field reads below use the same session; a null session
    // is reported as not signed in. The trailing trimEnd drops the final newline left by the last
    // appendLine.
    val s = Live.session
    appendLine("Obrinex ${AppUpdate.name(ctx)} (${AppUpdate.code(ctx)})")
    appendLine("Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})")
    appendLine("Phone: ${Live.deviceName()}")
    if (s != null) {
        // A blank email falls back to the full name, so an account with email "" and name "Ana"
        // shows "Account: Ana".
        val who = s.email.ifBlank { s.fullName }
        val role = roleName(s.ctype)
        // The role suffix appears only for known types: ctype "admin" gives "Account: Ana · Team
        // member", while null or any other value adds nothing.
        appendLine("Account: $who" + (if (role.isNotEmpty()) " · $role" else ""))
    } else {
        appendLine("Account: not signed in")
    }
}.trimEnd()

private fun openLink(ctx: Context, url: String) {
    try {
        // The new-task flag is needed because ctx may not be an Activity. Any exception, such as
        // no app handling the link, becomes a notice instead of a crash.
        ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (_: Exception) {
        Live.showNotice("No browser found to open $url")
    }
}

private fun emailSupport(ctx: Context) {
    // Three empty lines followed by a "---" separator leave room for the user to type above the
    // app info block.
    val body = buildString {
        appendLine()
        appendLine()
        appendLine()
        appendLine("---")
        append(appInfoText(ctx))
    }
    val i = Intent(Intent.ACTION_SENDTO).apply {
        // ACTION_SENDTO with a bare mailto: URI limits the chooser to email apps. The recipient,
        // subject and body travel as extras.
        data = Uri.parse("mailto:")
        putExtra(Intent.EXTRA_EMAIL, arrayOf("support@livechat.example"))
        putExtra(Intent.EXTRA_SUBJECT, "Obrinex app support")
        putExtra(Intent.EXTRA_TEXT, body)
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    try {
        ctx.startActivity(i)
    } catch (_: Exception) {
        // Without an email app, the address is copied so the user can still reach support another
        // way.
        copyToClipboard(ctx, "support@livechat.example")
        Live.showNotice("No email app found. The address support@livechat.example was copied.")
    }
}

private fun copyToClipboard(ctx: Context, text: String) {
    // If the clipboard service is unavailable, the safe cast yields null and the copy is skipped
    // silently.
    val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return
    cm.setPrimaryClip(ClipData.newPlainText("Obrinex", text))
}

/** Full-screen About overlay; back or the header button closes it via AboutUi.open. */
@Composable
fun AboutScreen() {
    val vc = LocalVc.current
    val ctx = LocalContext.current
    // Back is consumed here and only clears AboutUi.open, so closing depends on whatever shows
    // this screen observing that flag.
    BackHandler { AboutUi.open = false }

    // While checking is true, the button is disabled and shows a spinner, which blocks overlapping
    // checks. An empty result hides the result area entirely.
    var checking by remember { mutableStateOf(false) }
    var result by remember { mutableStateOf("") }

    Column(Modifier.fillMaxSize().background(vc.bg)) {
        // Header: back button and title on the panel colour.
        Row(
            Modifier.fillMaxWidth().background(vc.panel).padding(horizontal = 6.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TextButton(onClick = { AboutUi.open = false }) {
                Text("‹ Back", color = vc.accent, fontSize = 15.sp)
            }
            Text("About", color = vc.text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        }

        // The weight lets this area take all the height below the header. The Box is there so
        // NoticeBar can overlay the scrolling content.
        Box(Modifier.weight(1f)) {
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Icon (adaptive-icon layers) + name + tagline.
                Box(Modifier.size(84.dp).clip(RoundedCornerShape(22.dp))) {
                    Image(painterResource(R.drawable.ic_launcher_background), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                    Image(painterResource(R.drawable.ic_launcher_foreground), "Obrinex", Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                }
                Spacer(Modifier.height(12.dp))
                Text("Obrinex", color = vc.text, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                Text("Live Chat with AI for your website", color = vc.dim, fontSize = 13.sp, textAlign = TextAlign.Center)

                Spacer(Modifier.height(14.dp))
                // Update row: version + check button + result line.
                Text("Version ${AppUpdate.name(ctx)} (${AppUpdate.code(ctx)})", color = vc.text2, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(10.dp))
                OutlinedButton(
                    onClick = {
                        checking = true
                        result = ""
                        AppUpdate.check(ctx, true) { ok ->
                            checking = false
                            // Order matters: a failed check wins first, then a required update
                            // yields an empty result so no line is shown, then an optional update,
                            // then the up-to-date message.
                            val a = AppUpdate.available
                            result = when {
                                !ok -> "Can't reach Obrinex. Please check your internet connection."
                                AppUpdate.required != null -> ""
                                // With a blank latestName, the code number is shown instead, so
                                // latestCode 42 gives "Version 42 is available."
                                a != null -> "Version ${a.latestName.ifBlank { a.latestCode.toString() }} is available."
                                else -> "You have the latest version."
                            }
                        }
                    },
                    enabled = !checking,
                    shape = RoundedCornerShape(20.dp),
                ) {
                    if (checking) CircularProgressIndicator(Modifier.size(16.dp), color = vc.accent, strokeWidth = 2.dp)
                    else Text("Check for updates", color = vc.accent, fontSize = 14.sp)
                }
                // This is read during composition, but the button below also depends on the
                // message wording. Rewording the text on the "available" branch would silently
                // hide "Update now".
                val available = AppUpdate.available
                if (result.isNotEmpty()) {
                    Spacer(Modifier.height(6.dp))
                    Text(result, color = vc.text2, fontSize = 13.sp, textAlign = TextAlign.Center)
                    if (available != null && result.endsWith("is available.")) {
                        TextButton(onClick = { AppUpdate.open(ctx, available.url) }) {
                            Text("Update now", color = vc.accent, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                }

                Spacer(Modifier.height(22.dp))
                // Link rows card
                Column(
                    Modifier.widthIn(max = 480.dp).fillMaxWidth().clip(RoundedCornerShape(12.dp))
                        .border(1.dp, vc.border, RoundedCornerShape(12.dp)).background(vc.panel),
                ) {
                    // Each row's tap goes to openLink or emailSupport, so failures surface through
                    // the NoticeBar overlay rather than an error.
                    AboutRow("🌐", "livechat.example") { openLink(ctx, "https://livechat.example") }
                    HorizontalDivider(color = vc.border)
                    AboutRow("✉", "Contact support") { emailSupport(ctx) }
                    HorizontalDivider(color = vc.border)
                    AboutRow("🔒", "Privacy Policy") { openLink(ctx, "https://livechat.example/privacy") }
                    HorizontalDivider(color = vc.border)
                    AboutRow("📄", "Terms of Service") { openLink(ctx, "https://livechat.example/terms") }
                }

                Spacer(Modifier.height(22.dp))
                val session = Live.session
                if (session != null) {
                    // This uses the same email-or-name and role-suffix rules as appInfoText, so
                    // the displayed line matches the copied info.
                    val who = session.email.ifBlank { session.fullName }
                    val role = roleName(session.ctype)
                    Text(
                        "Signed in as $who" + (if (role.isNotEmpty()) " · $role" else ""),
                        color = vc.text2, fontSize = 13.sp, textAlign = TextAlign.Center,
                    )
                    Spacer(Modifier.height(10.dp))
                }

                // This copies the same summary that support emails append, and confirms with a
                // notice.
                OutlinedButton(
                    onClick = {
                        copyToClipboard(ctx, appInfoText(ctx))
                        Live.showNotice("App info copied.")
                    },
                    shape = RoundedCornerShape(20.dp),
                ) { Text("Copy app info", color = vc.text2, fontSize = 13.sp) }

                Spacer(Modifier.height(28.dp))
                // The year comes from the device clock each time this text recomposes.
                Text("© ${Calendar.getInstance().get(Calendar.YEAR)} Obrinex. All rights reserved.",
                    color = vc.dim, fontSize = 12.sp, textAlign = TextAlign.Center)
            }
            // Drawn after the scrolling column so it sits on top, pinned to the bottom edge.
            Box(Modifier.align(Alignment.BottomCenter)) { NoticeBar() }
        }
    }
}

@Composable
private fun AboutRow(icon: String, label: String, onClick: () -> Unit) {
    val vc = LocalVc.current
    // Because clickable comes before padding, the whole padded area responds to taps.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The fixed icon width keeps every label starting at the same x, whatever the glyph's
        // width.
        Text(icon, Modifier.width(30.dp), fontSize = 16.sp)
        // The label's weight takes the remaining space, which pushes the chevron to the row's end.
        Text(label, Modifier.weight(1f), color = vc.text, fontSize = 15.sp)
        Text("›", color = vc.dim, fontSize = 20.sp)
    }
}
