package com.obrinex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

@Composable
fun AppRoot() {
    val vc = LocalVc.current
    Box(Modifier.fillMaxSize().background(vc.bg).safeDrawingPadding(), contentAlignment = Alignment.TopStart) {
        val req = AppUpdate.required
        // Branch order is priority: a required update hides everything, and an active call beats
        // About and Settings.
        when {
            req != null -> UpdateRequiredScreen(req)
            Live.session != null && Call.state != CallState.IDLE -> CallScreen()
            AboutUi.open && Live.session != null -> AboutScreen()
            SettingsUi.stack.isNotEmpty() && Live.session != null -> SettingsHost()
            // The branches above all need a session, so reaching here with none always shows
            // login.
            Live.session == null -> LoginScreen()
            Live.openSid != null -> ChatScreen()
            Vc.nav.isNotEmpty() -> VcNavHost()
            else -> HomeScreen()
        }
        // Notice dialog, not shown during a call or while an update is required.
        if (Live.session != null && Call.state == CallState.IDLE && AppUpdate.required == null) VcNoticeDialog()
    }
}
