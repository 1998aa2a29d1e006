/*
 * Draws one open conversation and sends each user action on to the shared chat state. VcChatScreen
 * reads the current peer, the conversation and the message list. It holds the screen's own state
 * (draft text, the message being edited, which menus are open) and registers the permission,
 * document, camera and gallery launchers. VcBubble draws each message and writes the shared
 * menuFor state on a tap or a long press; that state opens the matching message's dropdown inside
 * the list. Camera and gallery results both go through sendImage, which shrinks the picture and
 * sends it with the current draft.
 */
package com.obrinex.app

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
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
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import coil.compose.AsyncImage
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** An Obrinex conversation: header with calls and menu, the messages, and the input bar. */
@Composable
fun VcChatScreen() {
    val vc = LocalVc.current
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // peer and conv are read on each composition; conv is null when no conversation id is set or
    // the id is missing from the map, and then the Mute and Clear chat items are left out.
    val peer = Vc.chatPeer
    val conv = Vc.chatConvId?.let { Vc.conversations[it] }
    // The draft is handed to the message menu together with editing, and onSend checks editing to
    // choose between an edit and a new message.
    val text = remember { mutableStateOf("") }
    val editing = remember { mutableStateOf<VcMessage?>(null) }
    val menuFor = remember { mutableStateOf<VcMessage?>(null) }
    var chatMenu by remember { mutableStateOf(false) }
    var photoMenu by remember { mutableStateOf(false) }
    var reporting by remember { mutableStateOf(false) }
    // Both storage launchers share this callback. It does not retry the save; after a grant it
    // only asks the user to press Save again.
    val askStorage: (Boolean) -> Unit = { ok ->
        Live.showNotice(if (ok) "Allowed. Choose Save again." else "Obrinex needs storage access to save this.")
    }
    val askDownloads = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission(), askStorage)
    val askGallery = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission(), askStorage)
    // Any document type can be picked; a cancelled picker returns null and is ignored.
    val attach = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri -> if (uri != null) VcFiles.pick(ctx, uri) }
    // Camera and gallery results share this path. The image is re-encoded by ImageShrink.webp, and
    // a null result shows a notice. The draft text goes along with the bytes and is cleared only
    // when sendPhoto returns true, so a failed send keeps it.
    val sendImage: (Uri?) -> Unit = { uri ->
        if (uri != null) scope.launch {
            val bytes = ImageShrink.webp(ctx, uri, 1600)
            if (bytes == null) Live.showNotice("Could not read that photo.")
            else if (Vc.sendPhoto(bytes, text.value)) text.value = ""
        }
    }
    // TakePicture only reports success, so the output Uri is kept here across the launch to tell
    // the callback which file to send.
    val shot = remember { mutableStateOf<Uri?>(null) }
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok -> if (ok) sendImage(shot.value) }
    val gallery = rememberLauncherForActivityResult(ActivityResultContracts.GetContent(), sendImage)
    val startCall = rememberCallStarter()

    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().background(vc.panel).padding(end = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = { Vc.back() }) { Text("‹", color = vc.accent, fontSize = 22.sp) }
            Row(Modifier.weight(1f).clickable { peer?.let { Vc.openProfile(it.id) } }, verticalAlignment = Alignment.CenterVertically) {
                Avatar(peer, 36.dp)
                Column(Modifier.padding(horizontal = 8.dp)) {
                    Text(Vc.shownName(peer), color = vc.text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                    // Keyed on peerTypingUntil: waits until it passes, so "typing…" goes away then.
                    val typing by produceState(false, Vc.peerTypingUntil) {
                        // With peerTypingUntil 5000 ms ahead, left is 5000: the label shows at
                        // once and clears after the delay. A past time gives false straight away.
                        val left = Vc.peerTypingUntil - System.currentTimeMillis()
                        value = left > 0
                        if (left > 0) { delay(left); value = false }
                    }
                    // An empty presence text leaves out the second line completely.
                    val sub = if (typing) "typing…" else presenceText(peer)
                    if (sub.isNotEmpty()) Text(sub, color = vc.dim, fontSize = 12.sp)
                }
            }
            if (peer != null) {
                // The call buttons exist only with a peer; the last argument is false for voice
                // and true for video.
                IconButton(onClick = { startCall(Vc.chatConvId, peer, false) }) { Icon(CallIcons.Call, "Voice call", tint = vc.accent) }
                IconButton(onClick = { startCall(Vc.chatConvId, peer, true) }) { Icon(CallIcons.Videocam, "Video call", tint = vc.accent) }
            }
            Box {
                TextButton(onClick = { chatMenu = true }) { Text("⋮", color = vc.text, fontSize = 20.sp) }
                DropdownMenu(chatMenu, { chatMenu = false }) {
                    if (conv != null) {
                        DropdownMenuItem({ Text(if (conv.muted) "Unmute" else "Mute") }, { chatMenu = false; Vc.chatSettings(muted = !conv.muted) })
                        DropdownMenuItem({ Text("Clear chat") }, { chatMenu = false; Vc.chatSettings(clear = true) })
                    }
                    if (peer != null) {
                        // The blocked list is searched each time the menu composes, so the label
                        // flips once the list updates.
                        val blocked = Vc.contacts.blocked.any { it.id == peer.id }
                        DropdownMenuItem({ Text(if (blocked) "Unblock" else "Block") }, { chatMenu = false; Vc.block(peer.id, !blocked) })
                        DropdownMenuItem({ Text("Report") }, { chatMenu = false; reporting = true })
                    }
                }
            }
        }
        // An empty lock text shows no banner.
        lockText(peer).takeIf { it.isNotEmpty() }?.let {
            Text(it, Modifier.fillMaxWidth().background(vc.badgePendingBg).padding(8.dp), color = vc.badgePendingText, fontSize = 13.sp)
        }
        if (Vc.messagesLoading) LinearProgressIndicator(Modifier.fillMaxWidth(), color = vc.accent)

        val list = rememberLazyListState()
        val items = Vc.messages
        // The effect is keyed on both the clientId and the id of the last message. A new message
        // changes the clientId, and a sent message that later gets a server id changes the key
        // again, so the list scrolls down in both cases. An empty list does not scroll.
        LaunchedEffect(items.lastOrNull()?.clientId, items.lastOrNull()?.id) { if (items.isNotEmpty()) list.scrollToItem(items.size - 1) }
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), state = list, contentPadding = PaddingValues(10.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // While older history exists, a loading row sits at the top. Its effect is keyed on
            // the first message's id, so each prepended page changes the key and asks for another
            // page while the row stays on screen.
            if (Vc.messagesMore) item { LaunchedEffect(items.firstOrNull()?.id) { Vc.loadHistory(false) }; Empty("Loading…") }
            // Messages with a server id are keyed "i" plus the id (42 gives "i42"), others "c"
            // plus clientId. A message's key therefore changes when its server id arrives.
            val keyAt = VcChatItemKeyAt({ m: VcMessage -> m.id?.let { "i$it" } ?: "c${m.clientId}" }, items)
            items(items.size, key = keyAt,
                contentType = VcChatItemTypeAt(VcChatItemNoType, items)) { i ->
                val m = items[i]
                // mine decides the colours, the side of the bubble and whether a delivery state is
                // shown.
                val mine = m.senderId == Vc.myId()
                Box {
                    VcBubble(m, mine, conv, menuFor)
                    // Each row owns a dropdown that opens only for the message equal to menuFor,
                    // so at most one menu is open at a time.
                    DropdownMenu(menuFor.value == m, ClearMenuAction(menuFor)::invoke) {
                        VcMessageMenuContent(m, ctx, askDownloads, askGallery, mine, text, menuFor, editing)
                    }
                }
            }
        }
        // The report panel appears above the edit row and the input bar, and only while a peer
        // exists.
        if (reporting && peer != null) ReportPanel({ reporting = false }) { reason, note -> Vc.report(peer.id, Vc.chatConvId, reason, note) }
        // The edit row's ✕ clears both editing and the draft, which returns the bar to new-message
        // mode.
        editing.value?.let {
            Row(Modifier.fillMaxWidth().background(vc.row).padding(start = 14.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("Editing message", Modifier.weight(1f), color = vc.accent, fontSize = 13.sp)
                TextButton(onClick = { editing.value = null; text.value = "" }) { Text("✕", color = vc.dim) }
            }
        }
        Box {
            // canSend allows a blank text while a photo message is being edited. On send, the edit
            // path always clears the draft and leaves edit mode; a new text is cleared only when
            // sendText returns true.
            ChatInputBar(
                text = text.value, onText = { text.value = it; Vc.typing() },
                fill = QuickFill(Vc.shownName(peer)),
                placeholder = if (editing.value != null) "Edit message" else "Message",
                canSend = text.value.isNotBlank() || editing.value?.kind == "photo",
                onSend = {
                    val e = editing.value
                    if (e != null) { Vc.edit(e, text.value); editing.value = null; text.value = "" }
                    else if (Vc.sendText(text.value)) text.value = ""
                },
                onAttach = { attach.launch(arrayOf("*/*")) },
                onCamera = { photoMenu = true },
            )
            // The photo menu sits in the same Box as the input bar, so it opens anchored to it.
            DropdownMenu(photoMenu, { photoMenu = false }) {
                DropdownMenuItem({ Text("Take photo") }, {
                    photoMenu = false
                    // Every capture writes to the same cache file, camera/shot.jpg, and overwrites
                    // the previous one; mkdirs creates the folder on first use. getUriForFile
                    // needs a FileProvider set up with the packageName + ".files" authority that
                    // covers this path.
                    val f = File(File(ctx.cacheDir, "camera").apply { mkdirs() }, "shot.jpg")
                    shot.value = FileProvider.getUriForFile(ctx, "${ctx.packageName}.files", f)
                    // shot.value was set on the line above, so the !! holds here.
                    camera.launch(shot.value!!)
                })
                DropdownMenuItem({ Text("Choose from gallery") }, { photoMenu = false; gallery.launch("image/*") })
            }
        }
    }
}

/**
 * Draws one message bubble. Call lines are centred, the user's own messages are on the right and
 * others on the left, each at most 300 dp wide. A long press always opens the menu; a tap opens a
 * file that exists locally and opens the menu otherwise.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun VcBubble(m: VcMessage, mine: Boolean, conv: VcConversation?, menuFor: MutableState<VcMessage?>) {
    val vc = LocalVc.current
    val ctx = LocalContext.current
    val (bg, fg) = if (mine) vc.bubbleAgent to vc.bubbleAgentText else vc.bubbleVisitor to vc.bubbleVisitorText
    Box(Modifier.fillMaxWidth(), contentAlignment = if (m.kind == "call") Alignment.Center else if (mine) Alignment.CenterEnd else Alignment.CenterStart) {
        Column(Modifier.widthIn(max = 300.dp).background(bg, RoundedCornerShape(14.dp))
            .combinedClickable(onLongClick = { menuFor.value = m }) {
                if (m.kind == "file" && VcFiles.has(m)) VcFiles.open(ctx, m) else menuFor.value = m
            }.padding(10.dp, 6.dp)) {
            // A deleted message shows only the placeholder, whatever its kind.
            when {
                m.deleted -> Text("Message deleted", color = fg.copy(alpha = 0.7f), fontSize = 14.sp, fontStyle = FontStyle.Italic)
                m.kind == "call" -> Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(if (isVideoCallLine(m)) CallIcons.Videocam else CallIcons.Call, null, Modifier.size(16.dp), tint = fg)
                    Text(" " + callLineText(m, mine), color = fg, fontSize = 14.sp)
                }
                m.kind == "photo" -> {
                    AsyncImage(VcMedia.model(m), "Photo", Modifier.size(220.dp))
                    m.text?.let { Text(it, color = fg, fontSize = 15.sp) }
                }
                m.kind == "file" -> {
                    val info = fileInfo(m)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(info?.ext ?: "FILE", color = vc.onAccent, fontSize = 11.sp, fontWeight = FontWeight.Bold,
                            modifier = Modifier.background(vc.accent, RoundedCornerShape(6.dp)).padding(6.dp))
                        Column(Modifier.padding(start = 8.dp)) {
                            Text(info?.name ?: "File", color = fg, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                            // Progress is looked up under the clientId first, then under "d" plus
                            // the server id. A value of 0.42 shows as "42%". With no progress, a
                            // file that exists locally shows "Tap to open"; otherwise only its
                            // size is shown.
                            val p = VcFiles.progress[m.clientId] ?: VcFiles.progress["d${m.id}"]
                            Text(listOfNotNull(info?.let { fileSizeText(it.size) },
                                p?.let { "${(it * 100).toInt()}%" } ?: if (VcFiles.has(m)) "Tap to open" else null).joinToString(" · "),
                                color = fg.copy(alpha = 0.7f), fontSize = 12.sp)
                        }
                    }
                }
                else -> Text(m.text.orEmpty(), color = fg, fontSize = 15.sp)
            }
            // The branches are checked in order. Failed, then sending, then nothing for others'
            // messages, unsent ones and call lines. After that, Read when peerReadId is at least
            // the id, then Delivered, else Sent. For example, with read 40 and delivered 45, id 43
            // is Delivered and id 38 is Read; a null conv counts as read 0.
            val state = when {
                m.failed -> "Not sent · tap for options"
                m.pending || VcFiles.isSending(m.clientId) -> "Sending…"
                !mine || m.id == null || m.kind == "call" -> ""
                (conv?.peerReadId ?: 0L) >= m.id -> "Read"
                conv != null && conv.peerDeliveredId >= m.id -> "Delivered"
                else -> "Sent"
            }
            // Non-empty parts are joined with " · ", for example "edited · <time> · Read"; edited
            // is hidden on deleted messages.
            Text(listOf(if (m.edited && !m.deleted) "edited" else "", clockTime(m.createdAt), state).filter { it.isNotEmpty() }.joinToString(" · "),
                color = if (m.failed) vc.badgePendingText else fg.copy(alpha = 0.6f), fontSize = 11.sp)
        }
    }
}
