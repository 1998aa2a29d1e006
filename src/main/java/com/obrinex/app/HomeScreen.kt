package com.obrinex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Signed-in home: the Obrinex messenger tab (owners only) and the Live chat tab. */
@Composable
fun HomeScreen() {
    val vc = LocalVc.current
    val ctx = LocalContext.current
    val owner = Live.canObrinex()
    val tab = if (owner && HomeUi.tab == 0) 0 else 1
    Column(Modifier.fillMaxSize()) {
        UpdateBanner()
        Row(Modifier.fillMaxWidth().background(vc.panel).padding(start = 14.dp, end = 4.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Text("Obrinex", color = vc.accent, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.width(10.dp))
            val (dot, label) = when (Live.conn) {
                ConnState.ONLINE -> vc.accent to "Online"
                ConnState.CONNECTING -> vc.dim to "Connecting…"
                ConnState.OFF -> vc.offline to "Offline"
            }
            Box(Modifier.size(8.dp).background(dot, CircleShape))
            Text(label, Modifier.padding(start = 5.dp).weight(1f), color = vc.dim, fontSize = 12.sp)
            if (tab == 0) Vc.me?.let { me ->
                Avatar(me.personal, 32.dp, Modifier.clickable { Vc.push(VcNav.MyProfile) })
            }
            var menu by remember { mutableStateOf(false) }
            Box {
                TextButton(onClick = { menu = true }) { Text("⋮", color = vc.text, fontSize = 20.sp) }
                DropdownMenu(menu, { menu = false }) {
                    DropdownMenuItem({ Text("Settings") }, { menu = false; SettingsUi.open(SettingsUi.HOME) })
                    DropdownMenuItem({ Text("About") }, { menu = false; AboutUi.open = true })
                    DropdownMenuItem({ Text("Sign out") }, { menu = false; Live.logout() })
                }
            }
        }
        if (owner) Tabs(listOf("Chats", "Live"), tab, { HomeUi.setTab(ctx, it) },
            listOf(Vc.unreadTotal() + Vc.callsMissed, Live.unread.values.sum()))
        Box(Modifier.weight(1f).fillMaxWidth().background(vc.bg)) {
            if (tab == 0) VcHome() else LiveHome()
            Box(Modifier.align(Alignment.BottomCenter)) { NoticeBar() }
        }
    }
}

@Composable
private fun LiveHome() {
    val ctx = LocalContext.current
    val section = HomeUi.liveSection
    Column {
        Tabs(listOf("Active", "Closed", "Visitors"), section, { HomeUi.setLiveSection(ctx, it) },
            listOf(Live.sessions.size, 0, Live.visitors.size))
        when (section) {
            0 -> ActiveChats()
            1 -> ClosedChats()
            else -> VisitorList()
        }
    }
}

private fun String?.has(q: String) = this != null && contains(q, ignoreCase = true)

@Composable
private fun ActiveChats() {
    val vc = LocalVc.current
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.weight(1f)) { SearchBox(HomeUi.qActive, { HomeUi.qActive = it }, "Filter chats") }
        var menu by remember { mutableStateOf(false) }
        Box {
            TextButton(onClick = { menu = true }) { Text("⋮", color = vc.text, fontSize = 20.sp) }
            DropdownMenu(menu, { menu = false }) {
                DropdownMenuItem({ Text("End all chats") }, { menu = false; Live.endAllChats() })
                DropdownMenuItem({ Text("Hand back all chats") }, { menu = false; Live.handbackAllChats() })
            }
        }
    }
    val q = HomeUi.qActive.trim()
    val rows = Live.sessions.values
        .filter { q.isEmpty() || it.label.has(q) || it.lastMessage.has(q) }
        .sortedByDescending { it.lastActivity ?: "" }
    if (rows.isEmpty()) Empty("No active chats.")
    LazyColumn {
        items(rows, key = { it.sid }) { s ->
            val (bg, fg, mode) = when (s.mode) {
                "pending_human" -> Triple(vc.badgePendingBg, vc.badgePendingText, "Waiting")
                "human" -> Triple(vc.badgeHumanBg, vc.badgeHumanText, "Human")
                else -> Triple(vc.badgeAiBg, vc.badgeAiText, "AI")
            }
            val who = when (s.assignedAdminId) { null -> null; Live.myAdminId() -> "You"; else -> "Another agent" }
            ListRow(
                title = s.label,
                sub = s.lastMessage?.let { m -> replierLabel(s.lastReplier).let { if (it.isEmpty()) m else "$it: $m" } },
                time = relTime(s.lastActivity),
                onClick = { Live.openChat(s.sid, false) },
            ) {
                Tag(mode, bg, fg)
                who?.let { Tag(it, vc.btn2Bg, vc.btn2Text) }
                if (Live.banned[cleanIp(s.ip)] == true) Tag("Banned", vc.offline, vc.text)
                CountBadge(Live.unread[s.sid] ?: 0)
            }
        }
    }
}

@Composable
private fun ClosedChats() {
    SearchBox(HomeUi.qHistory, { HomeUi.qHistory = it; Live.searchChats(it) }, "Search closed chats")
    val searching = HomeUi.qHistory.trim().length >= 3
    LazyColumn {
        if (searching) {
            items(Live.searchHits, key = { "s" + it.item.sid }) { h ->
                ListRow(h.item.label, h.match ?: h.item.lastMessage, relTime(h.item.endedAt.ifEmpty { null }),
                    { Live.openChat(h.item.sid, true) }) { if (h.open) Tag("Open", LocalVc.current.badgeHumanBg, LocalVc.current.badgeHumanText) }
            }
            if (Live.searchMore) item { LaunchedEffect(Live.searchHits.size) { Live.searchNext() }; Empty("Loading…") }
            else if (Live.searchHits.isEmpty() && !Live.searching) item { Empty("No closed chats match.") }
        } else {
            items(Live.history, key = { "h" + it.sid }) { h ->
                ListRow(h.label, listOfNotNull(h.agentName, "${h.msgCount} message" + if (h.msgCount == 1) "" else "s", h.lastMessage).joinToString(" · "),
                    relTime(h.endedAt.ifEmpty { null }), { Live.openChat(h.sid, true) })
            }
            if (Live.historyMore) item { LaunchedEffect(Live.history.size) { Live.loadHistory(false) }; Empty("Loading…") }
            else if (Live.history.isEmpty() && !Live.historyLoading) item { Empty("No closed chats in the last 90 days.") }
        }
    }
}

@Composable
private fun VisitorList() {
    SearchBox(HomeUi.qVisitors, { HomeUi.qVisitors = it }, "Filter visitors")
    val q = HomeUi.qVisitors.trim()
    val rows = Live.visitors.values
        .filter { q.isEmpty() || it.label.has(q) || it.pageTitle.has(q) || it.pageUrl.has(q) || it.country.has(q) }
        .sortedByDescending { it.connectedAt ?: "" }
    if (rows.isEmpty()) Empty("No visitors online.")
    LazyColumn {
        items(rows, key = { it.sid }) { v ->
            ListRow(v.label,
                listOfNotNull(v.pageTitle ?: v.pageUrl, v.country, v.browser, v.device, v.source).joinToString(" · "),
                relTime(v.connectedAt), { Live.openChat(v.sid, false) }) {
                if (Live.sessions.containsKey(v.sid)) Tag("In chat", LocalVc.current.badgeHumanBg, LocalVc.current.badgeHumanText)
            }
        }
    }
}

/** A list row: title, optional subtitle, time, and tags on the title line. */
@Composable
fun ListRow(title: String, sub: String?, time: String, onClick: () -> Unit, tags: @Composable () -> Unit = {}) {
    val vc = LocalVc.current
    Column(Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Column(Modifier.padding(horizontal = 14.dp, vertical = 10.dp)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // The title and its tags take the width that the time (at the right edge) leaves.
                Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                    Text(title, Modifier.weight(1f, fill = false), color = vc.text, fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    tags()
                }
                Text(time, color = vc.dim, fontSize = 12.sp)
            }
            if (!sub.isNullOrEmpty()) Text(sub, color = vc.text2, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        HorizontalDivider(color = vc.border)
    }
}

@Composable
fun Tag(text: String, bg: Color, fg: Color) {
    Text(text, color = fg, fontSize = 11.sp, fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(start = 6.dp).background(bg, RoundedCornerShape(6.dp)).padding(horizontal = 6.dp, vertical = 1.dp))
}

@Composable
fun Empty(text: String) {
    Text(text, Modifier.fillMaxWidth().padding(24.dp), color = LocalVc.current.dim, fontSize = 14.sp)
}
