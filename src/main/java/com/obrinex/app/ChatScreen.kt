package com.obrinex.app

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

/** The open live chat, [Live.openSid]: transcript, the agent's actions and the reply bar. */
@Composable
fun ChatScreen() {
    val vc = LocalVc.current
    val ctx = LocalContext.current
    val sid = Live.openSid ?: return
    val s = Live.sessions[sid]
    val v = Live.visitors[sid]
    val h = Live.history.firstOrNull { it.sid == sid } ?: Live.searchHits.firstOrNull { it.item.sid == sid }?.item
    val ip = s?.ip ?: v?.ip ?: h?.ip
    val readOnly = Live.openClosed || Live.openIsHistory
    var text by remember(sid) { mutableStateOf("") }
    var menu by remember { mutableStateOf(false) }
    var banning by remember { mutableStateOf(false) }
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) LiveFiles.send(ctx, sid, uri)
    }
    BackHandler { Live.closeChat() }

    Column(Modifier.fillMaxSize().background(vc.bg)) {
        ScreenBar(s?.label ?: v?.label ?: h?.label ?: "Visitor", { Live.closeChat() }) {
            Box {
                TextButton(onClick = { menu = true }) { Text("⋮", color = vc.text, fontSize = 20.sp) }
                DropdownMenu(menu, { menu = false }) {
                    if (s != null && !readOnly) {
                        val mine = s.assignedAdminId == Live.myAdminId()
                        if (!mine) DropdownMenuItem({ Text("Claim") }, { menu = false; Live.claim(sid) })
                        else DropdownMenuItem({ Text("Hand back") }, { menu = false; Live.handback(sid) })
                        DropdownMenuItem({ Text("End chat") }, { menu = false; Live.endChat(sid) })
                    }
                    if (ip != null) {
                        if (Live.banned[cleanIp(ip)] == true)
                            DropdownMenuItem({ Text("Unban IP") }, { menu = false; Live.unbanIp(cleanIp(ip)) })
                        else DropdownMenuItem({ Text("Ban IP…") }, { menu = false; banning = true })
                    }
                }
            }
        }
        val info = listOfNotNull(cleanIp(ip), s?.country ?: v?.country ?: h?.country,
            s?.mode?.let { if (it == "pending_human") "waiting for an agent" else it },
            if (Live.banned[cleanIp(ip)] == true) "banned" else null).joinToString(" · ")
        Text(info, Modifier.fillMaxWidth().background(vc.panel).padding(horizontal = 14.dp, vertical = 2.dp),
            color = vc.dim, fontSize = 12.sp)
        if (banning && ip != null) BanPanel(cleanIp(ip)) { banning = false }
        if (Live.transcriptLoading) LinearProgressIndicator(Modifier.fillMaxWidth(), color = vc.accent)

        val list = rememberLazyListState()
        LaunchedEffect(Live.transcript.size) { if (Live.transcript.isNotEmpty()) list.scrollToItem(Live.transcript.size - 1) }
        Box(Modifier.weight(1f)) {
            LazyColumn(Modifier.fillMaxSize(), state = list, verticalArrangement = Arrangement.spacedBy(6.dp),
                contentPadding = PaddingValues(10.dp)) {
                itemsIndexed(Live.transcript) { _, m -> LiveBubble(m) }
            }
            Box(Modifier.align(Alignment.BottomCenter)) { NoticeBar() }
        }
        if (readOnly) {
            Text(if (Live.openIsHistory) "This chat has ended. Read only." else "This chat has ended.",
                Modifier.fillMaxWidth().background(vc.panel).padding(16.dp), color = vc.dim, fontSize = 14.sp)
        } else {
            ChatInputBar(
                text = text, onText = { text = it },
                fill = QuickFill(s?.visitorName ?: v?.visitorName, s?.visitorEmail ?: v?.visitorEmail,
                    s?.visitorPhone ?: v?.visitorPhone, s?.visitorUserid ?: v?.visitorUserid),
                placeholder = if (s == null) "Start a chat with this visitor…" else "Reply…",
                canSend = text.isNotBlank(),
                onSend = { if (if (s != null) Live.reply(sid, text) else Live.startChat(sid, text)) text = "" },
                onAttach = if (s != null) ({ pick.launch(arrayOf("*/*")) }) else null,
            )
        }
    }
}

/** Ban form under the header: days and a reason. */
@Composable
private fun BanPanel(ip: String, close: () -> Unit) {
    var days by remember { mutableStateOf("7") }
    var reason by remember { mutableStateOf("") }
    Column(Modifier.fillMaxWidth().background(LocalVc.current.panel).padding(12.dp)) {
        Text("Ban $ip", color = LocalVc.current.text, fontWeight = FontWeight.SemiBold)
        OutlinedTextField(days, { days = it.filter(Char::isDigit).take(4) }, Modifier.fillMaxWidth(), label = { Text("Days") }, singleLine = true)
        OutlinedTextField(reason, { reason = it }, Modifier.fillMaxWidth(), label = { Text("Reason") })
        Row {
            TextButton(onClick = { Live.banIp(ip, days.toIntOrNull() ?: 7, reason); close() }) { Text("Ban") }
            TextButton(onClick = close) { Text("Cancel") }
        }
    }
}

@Composable
private fun LiveBubble(m: ChatMsg) {
    val vc = LocalVc.current
    val ctx = LocalContext.current
    if (m.replier == "system") {
        Text(m.text, Modifier.fillMaxWidth().padding(4.dp), color = vc.dim, fontSize = 12.sp, fontStyle = FontStyle.Italic)
        return
    }
    val visitor = m.replier == "human"
    val (bg, fg) = when (m.replier) {
        "ai" -> vc.bubbleAi to vc.bubbleAiText
        "agent" -> vc.bubbleAgent to vc.bubbleAgentText
        else -> vc.bubbleVisitor to vc.bubbleVisitorText
    }
    Box(Modifier.fillMaxWidth(), contentAlignment = if (visitor) Alignment.CenterStart else Alignment.CenterEnd) {
        Column(Modifier.widthIn(max = 300.dp).background(bg, RoundedCornerShape(14.dp)).padding(10.dp, 6.dp)) {
            Text(replierLabel(m.replier), color = fg.copy(alpha = 0.7f), fontSize = 11.sp, fontWeight = FontWeight.Bold)
            when (m.msgType) {
                "image" -> {
                    m.pathUrl?.let { AsyncImage(Live.imageUrl(it), "Image", Modifier.size(200.dp)) }
                    if (m.text.isNotEmpty()) Text(m.text, color = fg, fontSize = 15.sp)
                    m.ocrText?.let { Text("Text in image: $it", color = fg.copy(alpha = 0.8f), fontSize = 12.sp) }
                }
                "file" -> {
                    val url = m.fileUrl
                    Text("📎 " + m.text, color = fg, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                        modifier = if (url != null && !m.expired) Modifier.clickable {
                            try { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                            catch (_: Exception) { Live.showNotice("No app on this phone can open this file.") }
                        } else Modifier)
                    val size = m.fileSize?.let(::fileSizeText)
                    Text(listOfNotNull(size, if (m.expired) "expired" else null).joinToString(" · "), color = fg.copy(alpha = 0.7f), fontSize = 12.sp)
                }
                else -> Text(m.text, color = fg, fontSize = 15.sp)
            }
            val cid = m.clientId
            when {
                m.failed -> Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Not sent", color = vc.badgePendingText, fontSize = 12.sp)
                    TextButton(onClick = { LiveFiles.retry(m) }) { Text("Retry", color = vc.accent, fontSize = 12.sp) }
                    TextButton(onClick = { LiveFiles.discard(m) }) { Text("Discard", color = vc.dim, fontSize = 12.sp) }
                }
                cid != null && LiveFiles.isSending(cid) ->
                    Text("Sending ${((LiveFiles.progress[cid] ?: 0f) * 100).toInt()}%", color = fg.copy(alpha = 0.7f), fontSize = 11.sp)
                else -> Text(clockTime(m.createdAt), color = fg.copy(alpha = 0.6f), fontSize = 11.sp)
            }
        }
    }
}
