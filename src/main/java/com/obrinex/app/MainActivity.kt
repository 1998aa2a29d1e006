/*
 * Hosts the app's single Compose activity and routes notification intents to the right screen. On
 * creation it sets up Live and HomeUi, ensures notification channels exist, asks for the
 * notification permission on a fresh launch, routes any launch intent, and then renders AppRoot
 * inside the theme. Notification taps reach openFromIntent through onCreate or onNewIntent, and it
 * removes each extra it acts on so the same intent does not act twice. AppRoot picks exactly one
 * screen from shared global state, and a required update outranks everything else.
 */
package com.obrinex.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Live and HomeUi are set up before openFromIntent runs, because it reads Live.session and
        // changes HomeUi tabs.
        Live.init(applicationContext)
        HomeUi.load(applicationContext)
        Notif.ensureChannels(applicationContext)
        // Android 13 and later drop every notification until the user allows them.
        if (savedInstanceState == null && Build.VERSION.SDK_INT >= 33 &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        // This is skipped on a restore, so a rotation does not replay an intent that was already
        // routed.
        if (savedInstanceState == null) openFromIntent(intent)
        Call.applyLockScreen(this)
        setContent {
            val call = Call.state
            // Re-apply the lock-screen handling whenever the call state changes.
            LaunchedEffect(call) { Call.applyLockScreen(this@MainActivity) }
            ObrinexTheme { AppRoot() }
        }
    }

    // App already open — a notification tap delivers the new intent here, not via onCreate.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent makes later reads of the activity's intent see this tap
        // instead of the launch intent.
        setIntent(intent)
        openFromIntent(intent)
        Call.applyLockScreen(this)
    }

    private fun openFromIntent(i: Intent?) {
        i ?: return
        // A call extra wins and returns early, so the same intent never also opens a chat or a Vc
        // screen.
        i.getStringExtra("call_id")?.let { callId ->
            // Call opened from a notification.
            i.removeExtra("call_id")
            if (Live.session != null) {
                // A missing or zero conversation ID becomes null rather than 0.
                val conv = i.getLongExtra("call_conversation", 0L).takeIf { it > 0 }
                Call.fromNotification(callId, conv, i.getStringExtra("call_name") ?: "Obrinex",
                    i.getStringExtra("call_photo"), i.getBooleanExtra("call_video", false),
                    answer = i.getBooleanExtra("call_answer", false))
            }
            return
        }
        // A default of 0 means the extra is absent, so only a positive ID opens a conversation.
        val vcConv = i.getLongExtra("open_vc_conversation", 0L)
        if (vcConv > 0) {
            i.removeExtra("open_vc_conversation")
            if (Live.session != null) {
                Live.closeChat()
                HomeUi.setTab(this, 0)
                Vc.openFromNotification(vcConv)
            }
        } else if (i.getBooleanExtra("open_vc_contacts", false)) {
            i.removeExtra("open_vc_contacts")
            if (Live.session != null) {
                Live.closeChat()
                HomeUi.setTab(this, 0)
                Vc.openContactsFromNotification()
            }
        } else {
            // With none of the handled extras present, nothing is routed.
            val sid = i.getStringExtra("open_sid") ?: return
            i.removeExtra("open_sid") // consume the extra so it is handled only once
            HomeUi.setTab(this, 1)
            HomeUi.setLiveSection(this, 0)
            Live.openFromNotification(sid)
        }
    }
    // Tell Live whether the app is in the foreground.
    override fun onStart() { super.onStart(); Live.foreground(true) }
    override fun onStop() { super.onStop(); Live.foreground(false) }
}

@Composable
fun AppRoot() {
    val vc = LocalVc.current
    // This padding pairs with enableEdgeToEdge so that content stays clear of the system bars.
    Box(Modifier.fillMaxSize().background(vc.bg).safeDrawingPadding(), contentAlignment = Alignment.TopStart) {
        val req = AppUpdate.required
        // The first true branch wins, so the order of these branches sets screen priority.
        when {
            req != null -> UpdateRequiredScreen(req)
            Live.session != null && Call.state != CallState.IDLE -> CallScreen()
            AboutUi.open && Live.session != null -> AboutScreen()
            SettingsUi.stack.isNotEmpty() && Live.session != null -> SettingsHost()
            // Every branch below this one runs only with a session, because this branch catches
            // the null case first.
            Live.session == null -> LoginScreen()
            Live.openSid != null -> ChatScreen()
            Vc.nav.isNotEmpty() -> VcNavHost()
            else -> HomeScreen()
        }
        // Notice dialog, not shown during a call or while an update is required.
        if (Live.session != null && Call.state == CallState.IDLE && AppUpdate.required == null) VcNoticeDialog()
    }
}
