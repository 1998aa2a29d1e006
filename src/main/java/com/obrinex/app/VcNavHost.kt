/*
 * Draws the top screen of the messenger stack and defines most of those screens. VcNavHost shows
 * only the last entry of Vc.nav, sends system back to Vc.back() and keeps the notice bar at the
 * bottom; an empty stack draws nothing. The setup, profile, search and QR screens share Page and
 * Field for layout. They read their data straight from Vc and send changes back through Vc calls.
 * ReportPanel is used here and by the chat screen.
 */
package com.obrinex.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Renders the top of [Vc.nav]; back pops it. */
@Composable
fun VcNavHost() {
    // An empty stack returns before BackHandler, so back is not taken over then.
    val top = Vc.nav.lastOrNull() ?: return
    BackHandler { Vc.back() }
    Box(Modifier.fillMaxSize().background(LocalVc.current.bg)) {
        when (top) {
            VcNav.Chat -> VcChatScreen()
            VcNav.SetupHandle -> SetupHandleScreen()
            VcNav.Search -> SearchScreen()
            VcNav.MyProfile -> MyProfileScreen()
            VcNav.MyQr -> MyQrScreen()
            is VcNav.Profile -> ProfileScreen(top.id)
        }
        // The notice bar is drawn after the screen, so it stays on top of it.
        Box(Modifier.align(Alignment.BottomCenter)) { NoticeBar() }
    }
}

@Composable
private fun Page(title: String, content: @Composable () -> Unit) {
    Column(Modifier.fillMaxSize()) {
        ScreenBar(title, { Vc.back() })
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.CenterHorizontally) { content() }
    }
}

@Composable
private fun Field(value: String, label: String, onChange: (String) -> Unit) {
    OutlinedTextField(value, onChange, Modifier.fillMaxWidth(), label = { Text(label) })
}

@Composable
private fun SetupHandleScreen() {
    val me = Vc.me
    // Both fields are seeded once; an empty display name falls back to the full name.
    var handle by remember { mutableStateOf(me?.personal?.handle.orEmpty()) }
    var name by remember { mutableStateOf(me?.personal?.displayName?.ifEmpty { null } ?: me?.fullName.orEmpty()) }
    // Continue only saves. The screen leaves by itself once personalReady turns true.
    LaunchedEffect(me?.personalReady) { if (me?.personalReady == true) Vc.back() }
    Page("Set up Obrinex") {
        Text("Choose the @handle people find you by.", color = LocalVc.current.text2)
        // Input is lowercased, limited to a-z, 0-9, _ and . and cut to 20 characters, so
        // "John-Doe!" becomes "johndoe". Continue needs at least 3.
        Field(handle, "Handle") { handle = it.lowercase().filter { c -> c in 'a'..'z' || c in '0'..'9' || c == '_' || c == '.' }.take(20) }
        Field(name, "Display name") { name = it }
        Button(onClick = { Vc.saveProfile(handle = handle, displayName = name) }, enabled = handle.length >= 3) { Text("Continue") }
    }
}

@Composable
private fun MyProfileScreen() {
    val vc = LocalVc.current
    val ctx = LocalContext.current
    val p = Vc.me?.personal
    // The fields are keyed on the stored values, so a changed stored value resets them and drops
    // unsaved typing.
    var name by remember(p?.displayName) { mutableStateOf(p?.displayName.orEmpty()) }
    var bio by remember(p?.bio) { mutableStateOf(p?.bio.orEmpty()) }
    var sheet by remember { mutableStateOf(false) }
    var source by remember { mutableStateOf<Bitmap?>(null) }
    // The camera gives a preview Bitmap. The gallery decodes the chosen image, and any failure
    // gives null, which opens nothing.
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { source = it }
    val gallery = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        source = uri?.let { u -> try { ctx.contentResolver.openInputStream(u)?.use(BitmapFactory::decodeStream) } catch (_: Exception) { null } }
    }
    Page("My profile") {
        Avatar(p, 96.dp, Modifier.clickable { sheet = true })
        Text(Vc.me?.fullName.orEmpty(), color = vc.text, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Text(p?.at.orEmpty(), color = vc.dim)
        lockText(p).takeIf { it.isNotEmpty() }?.let { Text(it, color = vc.badgePendingText) }
        Field(name, "Display name") { name = it }
        Field(bio, "Bio") { bio = it }
        Button(onClick = { Vc.saveProfile(displayName = name, bio = bio) }) { Text("Save") }
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("Read receipts", Modifier.weight(1f), color = vc.text)
            // A null readReceipts setting shows as on.
            Switch(p?.readReceipts != false, { Vc.setReadReceipts(it) })
        }
        OutlinedButton(onClick = { Vc.push(VcNav.MyQr) }) { Text("My QR code") }
    }
    if (sheet) ProfilePhotoSheet(
        hasPhoto = p?.photoUrl != null,
        onDismiss = { sheet = false },
        onCamera = { sheet = false; camera.launch(null) },
        onGallery = { sheet = false; gallery.launch("image/*") },
        onRemove = { sheet = false; Vc.saveProfile(removePhoto = true) },
    )
    // The crop dialog shows while source is set; cancel and done both clear it, and done saves the
    // cropped bytes.
    source?.let { b -> PhotoCropDialog(b, onCancel = { source = null }, onDone = { bytes -> source = null; Vc.saveProfile(photo = bytes) }) }
}

@Composable
private fun SearchScreen() {
    val ctx = LocalContext.current
    Column(Modifier.fillMaxSize()) {
        ScreenBar("Find people", { Vc.back() }) {
            TextButton(onClick = { VcQr.scan(ctx) }) { Text("Scan a code", color = LocalVc.current.accent) }
        }
        // The query is held in Vc.searchQ, and each change goes to Vc.search.
        SearchBox(Vc.searchQ, { Vc.search(it) }, "Search by @handle")
        LazyColumn {
            items(Vc.searchResults, key = { it.id }) { p -> PersonRow(p, p.at, "", { Vc.openProfile(p.id) }) }
        }
    }
}

@Composable
private fun MyQrScreen() {
    val ctx = LocalContext.current
    // A code is requested on entry and cleared when the screen leaves.
    LaunchedEffect(Unit) { Vc.makeQr() }
    DisposableEffect(Unit) { onDispose { Vc.clearQr() } }
    // A fresh code once this one expires.
    DisposableEffect(Vc.qrExpiresAt) {
        val h = Handler(Looper.getMainLooper())
        val renew = Runnable { Vc.makeQr() }
        // The renewal runs at expiry minus now, at least 0, so an expired code renews at once, and
        // 0 schedules nothing. onDispose drops the pending run when the expiry changes or the
        // screen leaves, so at most one is queued.
        if (Vc.qrExpiresAt > 0) h.postDelayed(renew, (Vc.qrExpiresAt - System.currentTimeMillis()).coerceAtLeast(0))
        onDispose { h.removeCallbacks(renew) }
    }
    val code = Vc.qrCode
    // The prefix is added when missing, and the bitmap is rebuilt only when the text changes.
    val text = code?.let { if (it.startsWith(VcQr.PREFIX)) it else VcQr.PREFIX + it }
    val bmp = remember(text) { text?.let { VcQr.bitmap(it, 512) } }
    Page("My QR code") {
        Text("Let someone scan this code to add you as a contact.", color = LocalVc.current.text2)
        if (bmp != null) Image(bmp.asImageBitmap(), "My QR code", Modifier.size(260.dp)) else Empty("Making your code…")
        OutlinedButton(onClick = { VcQr.scan(ctx) }) { Text("Scan a code") }
    }
}

@Composable
private fun ProfileScreen(id: Long) {
    val vc = LocalVc.current
    // A profile viewed earlier with a different id is ignored, so the loading page shows until the
    // right one arrives.
    val view = Vc.viewed?.takeIf { it.profile.id == id }
    var note by remember { mutableStateOf("") }
    var reporting by remember { mutableStateOf(false) }
    // The value from savedFor takes priority over the relation's saved details; the fields reset
    // whenever it changes.
    val saved = Vc.savedFor(id) ?: view?.relation?.saved
    var nick by remember(saved) { mutableStateOf(saved?.nickname.orEmpty()) }
    var phone by remember(saved) { mutableStateOf(saved?.phone.orEmpty()) }
    val startCall = rememberCallStarter()
    if (view == null) { Page("Profile") { Empty("Loading…") }; return }
    val p = view.profile
    val r = view.relation
    Page(Vc.shownName(p)) {
        Avatar(p, 96.dp)
        Text(Vc.shownName(p), color = vc.text, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Text(listOf(p.at, presenceText(p)).filter { it.isNotEmpty() }.joinToString(" · "), color = vc.dim)
        if (p.bio.isNotEmpty()) Text(p.bio, color = vc.text2)
        lockText(p).takeIf { it.isNotEmpty() }?.let { Text(it, color = vc.badgePendingText) }
        // The user's own profile stops after the header, with no actions.
        if (r.isMe) { Text("This is you.", color = vc.dim); return@Page }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = { Vc.openChatWith(p) }) { Text("Message") }
            OutlinedButton(onClick = { startCall(r.conversationId, p, false) }) { Text("Call") }
            OutlinedButton(onClick = { startCall(r.conversationId, p, true) }) { Text("Video") }
        }
        // Any contact state other than the three listed, including an unknown one, shows the
        // add-contact form.
        when (r.contact) {
            "accepted" -> {
                Text("Contact", color = vc.accent)
                Field(nick, "Nickname") { nick = it }
                Field(phone, "Phone") { phone = it }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(onClick = { Vc.editContact(p.id, nick, phone) }) { Text("Save details") }
                    OutlinedButton(onClick = { Vc.removeContact(p.id) }) { Text("Remove contact") }
                }
            }
            "requested_out" -> Text("Contact request sent.", color = vc.dim)
            "requested_in" -> Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = { Vc.acceptContact(p.id) }) { Text("Accept request") }
                OutlinedButton(onClick = { Vc.declineContact(p.id) }) { Text("Decline") }
            }
            else -> {
                Field(note, "Note (optional)") { note = it }
                Button(onClick = { Vc.requestContact(p, note) }) { Text("Add contact") }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Block flips the current blockedByMe value.
            OutlinedButton(onClick = { Vc.block(p.id, !r.blockedByMe) }) { Text(if (r.blockedByMe) "Unblock" else "Block") }
            OutlinedButton(onClick = { reporting = true }) { Text("Report") }
        }
        if (reporting) ReportPanel({ reporting = false }) { reason, why -> Vc.report(p.id, r.conversationId, reason, why) }
    }
}

/** Report form: a reason and a note, then the report is filed. */
@Composable
fun ReportPanel(close: () -> Unit, send: (reason: String, note: String) -> Unit) {
    // The reason starts as spam; both values reset when the panel leaves composition.
    var reason by remember { mutableStateOf("spam") }
    var note by remember { mutableStateOf("") }
    Column(Modifier.fillMaxWidth().background(LocalVc.current.panel).padding(12.dp)) {
        Text("Report", color = LocalVc.current.text, fontWeight = FontWeight.SemiBold)
        listOf("spam", "abuse", "scam", "other").forEach { r ->
            Text((if (r == reason) "● " else "○ ") + r.replaceFirstChar { it.uppercase() },
                Modifier.fillMaxWidth().clickable { reason = r }.padding(6.dp), color = LocalVc.current.text)
        }
        OutlinedTextField(note, { note = it }, Modifier.fillMaxWidth(), label = { Text("What happened?") })
        Row {
            // The report is sent as it stands, with an empty note allowed, and then the panel
            // closes.
            TextButton(onClick = { send(reason, note); close() }) { Text("Send report") }
            TextButton(onClick = close) { Text("Cancel") }
        }
    }
}
