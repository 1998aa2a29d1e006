/*
 * Builds the messenger home tab with its Chats, Contacts and Calls lists. VcHome picks a section
 * from HomeUi.vcSection and draws one list. Two effects can move away first: one pushes handle
 * setup while the profile is not ready, and the other switches to Contacts when contactsTabWanted
 * is set. Each list reads shared state from Vc and calls back into it to load, search and act, and
 * PersonRow draws every row. vcPreview supplies the one-line message text for chat rows and search
 * hits.
 */
package com.obrinex.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The Obrinex messenger tab: Chats, Contacts and Calls. */
@Composable
fun VcHome() {
    val vc = LocalVc.current
    val ctx = LocalContext.current
    // A signed-in owner without a handle sets one up first.
    LaunchedEffect(Vc.me?.personalReady) {
        // Setup is pushed only when the stack is empty, so it never lands on top of an open
        // screen. A null me does not match false and pushes nothing.
        if (Vc.me?.personalReady == false && Vc.nav.isEmpty()) Vc.push(VcNav.SetupHandle)
    }
    LaunchedEffect(Vc.contactsTabWanted) {
        // The flag is reset after switching, so each request moves the tab once.
        if (Vc.contactsTabWanted) { HomeUi.setVcSection(ctx, 1); Vc.contactsTabWanted = false }
    }
    // Any stored value above 2 shows Calls; 5 becomes 2.
    val section = HomeUi.vcSection.coerceAtMost(2)
    Column {
        if (!Vc.ready) Row(Modifier.fillMaxWidth().padding(start = 14.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Obrinex is not connected.", Modifier.weight(1f), color = vc.dim, fontSize = 13.sp)
            TextButton(onClick = { Vc.reinit() }) { Text("Retry", color = vc.accent) }
        }
        // The badge counts follow the tab order: unread messages, incoming requests, missed calls.
        Tabs(listOf("Chats", "Contacts", "Calls"), section, { HomeUi.setVcSection(ctx, it) },
            listOf(Vc.unreadTotal(), Vc.contacts.requestsIn.size, Vc.callsMissed))
        when (section) {
            0 -> VcChats()
            1 -> VcContactsList()
            else -> VcCalls()
        }
    }
}

/** One-line preview of a message as a list shows it. */
fun vcPreview(m: VcMessage?): String = when {
    m == null -> ""
    // Deleted is checked before kind, so a deleted photo still reads "Message deleted".
    m.deleted -> "Message deleted"
    m.kind == "call" -> callLineText(m, m.senderId == Vc.myId())
    m.kind == "file" -> "📎 " + (fileInfo(m)?.name ?: "File")
    m.kind == "photo" -> "📷 " + (m.text ?: "Photo")
    else -> m.text.orEmpty()
}

@Composable
private fun VcChats() {
    // Each keystroke stores the query and starts a message search.
    SearchBox(HomeUi.qVcChats, { HomeUi.qVcChats = it; Vc.searchMessages(it) }, "Search messages")
    LazyColumn {
        // Below two characters after trimming, the normal chat list shows: " a " shows chats, "ab"
        // shows hits.
        if (HomeUi.qVcChats.trim().length >= 2) {
            items(Vc.msgHits, key = { "h" + it.message.id }) { h ->
                PersonRow(h.conversation.peer, vcPreview(h.message), clockTime(h.message.createdAt),
                    { Vc.openChatFromHit(h.conversation) })
            }
            // The no-match line shows only when the hits belong to the current trimmed query, so
            // it does not appear while a search for it is still running.
            if (Vc.msgHits.isEmpty() && Vc.msgHitsQ == HomeUi.qVcChats.trim()) item { Empty("No messages match.") }
        } else {
            // Conversations are sorted by lastMessageAt, compared as strings, newest first. A null
            // time becomes "" and sorts last; ties fall back to the higher id.
            val rows = Vc.conversations.values.sortedWith(compareByDescending<VcConversation> { it.lastMessageAt ?: "" }.thenByDescending { it.id })
            items(rows, key = { "c" + it.id }) { c ->
                PersonRow(c.peer, vcPreview(c.lastMessage), clockTime(c.lastMessageAt), { Vc.openChat(c) }) {
                    if (c.muted) Text(" 🔕", fontSize = 12.sp)
                    CountBadge(c.unread)
                }
            }
            // The effect is keyed on the conversation count, so each arriving page asks for the
            // next one while the loading row is still shown.
            if (Vc.hasMore) item { LaunchedEffect(Vc.conversations.size) { Vc.loadMoreConversations() }; Empty("Loading…") }
            else if (rows.isEmpty()) item { Empty("No chats yet. Find people in Contacts.") }
        }
    }
}

@Composable
private fun VcContactsList() {
    val vc = LocalVc.current
    val ctx = LocalContext.current
    // Contacts refresh each time this section enters composition.
    LaunchedEffect(Unit) { Vc.refreshContacts() }
    SearchBox(HomeUi.qVcContacts, { HomeUi.qVcContacts = it }, "Filter contacts")
    Row(Modifier.padding(horizontal = 6.dp)) {
        TextButton(onClick = { Vc.push(VcNav.Search) }) { Text("Find people", color = vc.accent) }
        TextButton(onClick = { VcQr.scan(ctx) }) { Text("Scan a code", color = vc.accent) }
    }
    val q = HomeUi.qVcContacts.trim()
    // An empty query matches everyone; otherwise the shown name or at must contain it, ignoring
    // case.
    fun VcProfile.shown() = q.isEmpty() || Vc.shownName(this).contains(q, true) || at.contains(q, true)
    val c = Vc.contacts
    LazyColumn {
        group("Requests", c.requestsIn.filter { it.profile.shown() }) { r ->
            PersonRow(r.profile, r.note.ifEmpty { r.profile.at }, relTime(r.createdAt), { Vc.openProfile(r.profile.id) }) {
                TextButton(onClick = { Vc.acceptContact(r.profile.id) }) { Text("Accept", color = vc.accent) }
                TextButton(onClick = { Vc.declineContact(r.profile.id) }) { Text("Decline", color = vc.dim) }
            }
        }
        group("Contacts", c.contacts.filter { it.shown() }) { p ->
            PersonRow(p, presenceText(p).ifEmpty { p.at }, "", { Vc.openProfile(p.id) })
        }
        group("Sent requests", c.requestsOut.filter { it.profile.shown() }) { r ->
            PersonRow(r.profile, "Waiting for an answer", relTime(r.createdAt), { Vc.openProfile(r.profile.id) })
        }
        group("Blocked", c.blocked.filter { it.shown() }) { p ->
            PersonRow(p, p.at, "", { Vc.openProfile(p.id) }) {
                TextButton(onClick = { Vc.block(p.id, false) }) { Text("Unblock", color = vc.accent) }
            }
        }
        // The empty message checks the unfiltered lists and ignores blocked, so a filter that
        // matches nobody shows nothing.
        if (c.contacts.isEmpty() && c.requestsIn.isEmpty() && c.requestsOut.isEmpty()) item { Empty("No contacts yet.") }
    }
}

/**
 * An empty group draws neither its title nor any rows.
 */
private fun <T> LazyListScope.group(title: String, rows: List<T>, row: @Composable (T) -> Unit) {
    if (rows.isEmpty()) return
    item { Text(title, Modifier.padding(14.dp, 10.dp, 14.dp, 2.dp), color = LocalVc.current.dim, fontSize = 12.sp, fontWeight = FontWeight.Bold) }
    items(rows) { row(it) }
}

@Composable
private fun VcCalls() {
    val vc = LocalVc.current
    // Calls are marked seen and refreshed each time the section is opened.
    LaunchedEffect(Unit) { Vc.markCallsSeen(); Vc.refreshCalls() }
    SearchBox(HomeUi.qVcCalls, { HomeUi.qVcCalls = it }, "Filter calls")
    val q = HomeUi.qVcCalls.trim()
    val rows = Vc.calls.filter { q.isEmpty() || Vc.shownName(it.peer).contains(q, true) }
    val startCall = rememberCallStarter()
    LazyColumn {
        // The label joins direction, kind and outcome: an incoming missed video call reads "↙
        // Incoming video · Missed". A missed call hides the duration, and a duration of 0 adds
        // nothing.
        items(rows, key = { "k" + it.message.id }) { r ->
            val what = (if (r.incoming) "↙ Incoming " else "↗ Outgoing ") + (if (r.video) "video" else "voice") +
                (if (r.missed) " · Missed" else if (r.duration > 0) " · " + durationText(r.duration) else "")
            // A row without a peer neither opens a profile nor offers a call-back; a missed call's
            // button uses the badge colour.
            PersonRow(r.peer, what, clockTime(r.message.createdAt), { r.peer?.let { Vc.openProfile(it.id) } }) {
                r.peer?.let { p ->
                    TextButton(onClick = { startCall(r.conversationId, p, r.video) }) {
                        Text(if (r.video) "Video" else "Call", color = if (r.missed) vc.badgePendingText else vc.accent)
                    }
                }
            }
        }
        if (rows.isEmpty()) item { Empty("No calls yet.") }
    }
}

/** A row with a person's avatar, shown name, a detail line and trailing content. */
@Composable
fun PersonRow(p: VcProfile?, sub: String, time: String, onClick: () -> Unit, trailing: @Composable () -> Unit = {}) {
    val vc = LocalVc.current
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Avatar(p, 42.dp)
        Column(Modifier.weight(1f).padding(horizontal = 10.dp)) {
            Text(Vc.shownName(p).ifEmpty { "Obrinex user" }, color = vc.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
            if (sub.isNotEmpty()) Text(sub, color = vc.text2, fontSize = 13.sp, maxLines = 1)
        }
        // An empty time is left out, and trailing content always comes last in the row.
        if (time.isNotEmpty()) Text(time, color = vc.dim, fontSize = 12.sp)
        trailing()
    }
}
