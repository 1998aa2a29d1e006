package com.obrinex.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Renders the top page of [SettingsUi.stack]; back pops it. */
@Composable
fun SettingsHost() {
    val page = SettingsUi.stack.lastOrNull() ?: return
    BackHandler { SettingsUi.back() }
    val title = when (page) {
        SettingsUi.AI -> "AI"; SettingsUi.AI_SETTINGS -> "AI settings"; SettingsUi.PROMPT -> "System prompt"
        SettingsUi.TEAMS -> "Team"; SettingsUi.BAN -> "Banned IPs"; SettingsUi.SHORTCUTS -> "Shortcuts"
        SettingsUi.INSTALL -> "Install"; else -> "Settings"
    }
    Column(Modifier.fillMaxSize().background(LocalVc.current.bg)) {
        ScreenBar(title, { SettingsUi.back() })
        Box(Modifier.weight(1f).fillMaxWidth()) {
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(vertical = 6.dp)) {
                when (page) {
                    SettingsUi.AI -> {
                        Link("AI settings", "Mode, reply language, widget language") { SettingsUi.open(SettingsUi.AI_SETTINGS) }
                        Link("System prompt", "What the AI is told, and how much history it reads") { SettingsUi.open(SettingsUi.PROMPT) }
                    }
                    SettingsUi.AI_SETTINGS -> AiSettingsPage()
                    SettingsUi.PROMPT -> PromptPage()
                    SettingsUi.TEAMS -> TeamPage()
                    SettingsUi.BAN -> BanPage()
                    SettingsUi.SHORTCUTS -> ShortcutsPage()
                    SettingsUi.INSTALL -> InstallPage()
                    else -> Hub()
                }
            }
            Box(Modifier.align(Alignment.BottomCenter)) { NoticeBar() }
        }
    }
}

@Composable
private fun Link(title: String, sub: String?, onClick: () -> Unit) = ListRow(title, sub, "›", onClick)

@Composable
private fun Hub() {
    if (Live.canObrinex()) {
        Link("AI", "How the AI answers visitors") { SettingsUi.open(SettingsUi.AI) }
        Link("Team", "Agents who answer chats") { SettingsUi.open(SettingsUi.TEAMS) }
        Link("Banned IPs", "Visitors kept out of the chat") { SettingsUi.open(SettingsUi.BAN) }
    }
    Link("Shortcuts", "Quick replies typed as /N") { SettingsUi.open(SettingsUi.SHORTCUTS) }
    Link("Install", "Your site key for the chat widget") { SettingsUi.open(SettingsUi.INSTALL) }
    Link("About", null) { AboutUi.open = true }
    Link("Sign out", Live.session?.email) { Live.logout() }
}

/** Loads a settings [action] each time [reload] changes; [apply] gets the reply. */
@Composable
private fun Load(action: String, reload: Int = 0, apply: (JSONObject) -> Unit) {
    LaunchedEffect(action, reload) {
        val r = VcApi.lc(action, JSONObject())
        if (r.ok) r.json?.let(apply) else Live.showNotice(r.error)
    }
}

@Composable
private fun Form(content: @Composable () -> Unit) {
    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) { content() }
}

@Composable
private fun Input(state: MutableState<String>, label: String, lines: Int = 1, hidden: Boolean = false, trailing: @Composable (() -> Unit)? = null) {
    OutlinedTextField(state.value, { state.value = it }, Modifier.fillMaxWidth(), label = { Text(label) },
        singleLine = lines == 1, minLines = lines, trailingIcon = trailing,
        visualTransformation = if (hidden) PasswordVisualTransformation() else VisualTransformation.None)
}

@Composable
private fun AiSettingsPage() {
    val scope = rememberCoroutineScope()
    val mode = remember { mutableStateOf("") }
    val reply = remember { mutableStateOf("") }
    val widget = remember { mutableStateOf("") }
    val saving = remember { mutableStateOf(false) }
    Load("ai_settings_get") { mode.value = it.optString("ai_mode"); reply.value = it.optString("reply_language"); widget.value = it.optString("widget_lang") }
    Form {
        Input(mode, "AI mode")
        Input(reply, "Reply language")
        Input(widget, "Widget language")
        Button(onClick = { saving.value = true; scope.launch { saveAiSettings(mode, reply, widget, saving) } }, enabled = !saving.value) { Text("Save") }
    }
}

@Composable
private fun PromptPage() {
    val scope = rememberCoroutineScope()
    val prompt = remember { mutableStateOf("") }
    val turns = remember { mutableStateOf("") }
    val saving = remember { mutableStateOf(false) }
    Load("ai_prompt_get") { prompt.value = it.optString("system_prompt"); turns.value = it.optInt("history_turns", 20).toString() }
    Form {
        Input(prompt, "System prompt", lines = 5)
        Input(turns, "History turns")
        Button(onClick = { saving.value = true; scope.launch { saveSystemPrompt(prompt, turns, saving) } }, enabled = !saving.value) { Text("Save") }
    }
}

@Composable
private fun TeamPage() {
    val vc = LocalVc.current
    val scope = rememberCoroutineScope()
    val reload = remember { mutableIntStateOf(0) }
    val adding = remember { mutableStateOf(false) }
    val members = remember { mutableStateListOf<Member>() }
    Load("team_list", reload.intValue) { j ->
        members.clear()
        j.optJSONArray("members")?.forEachObj { o ->
            members.add(Member(o.optLong("id"), o.optString("email"), o.optString("name"), o.optBoolean("owner"),
                o.optString("status"), o.optString("last_login"), o.optBoolean("me")))
        }
    }
    members.forEach { m ->
        ListRow(m.name + if (m.me) " (you)" else "", listOf(m.email, m.status, m.lastLogin.ifEmpty { "never signed in" }.let { "last login: ${clockTime(it).ifEmpty { it }}" }).joinToString(" · "), "", {}) {
            if (m.owner) Tag("Owner", vc.badgeHumanBg, vc.badgeHumanText)
        }
    }
    if (!adding.value) TextButton(onClick = { adding.value = true }, Modifier.padding(8.dp)) { Text("Add agent", color = vc.accent) }
    else {
        val name = remember { mutableStateOf("") }
        val email = remember { mutableStateOf("") }
        val pass = remember { mutableStateOf("") }
        val shown = remember { mutableStateOf(false) }
        val busy = remember { mutableStateOf(false) }
        Form {
            Input(name, "Name")
            Input(email, "Email")
            Input(pass, "Password", hidden = !shown.value) { PasswordEye(shown.value) { shown.value = !shown.value } }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = {
                    busy.value = true
                    scope.launch { addTeam(name.value.trim(), email.value.trim(), pass.value, adding, reload); busy.value = false }
                }, enabled = !busy.value) { Text("Add") }
                OutlinedButton(onClick = { adding.value = false }) { Text("Cancel") }
            }
        }
    }
}

@Composable
private fun BanPage() {
    val vc = LocalVc.current
    val scope = rememberCoroutineScope()
    val reload = remember { mutableIntStateOf(0) }
    val bans = remember { mutableStateListOf<BanRow>() }
    Load("ban_list", reload.intValue) { j ->
        bans.clear()
        j.optJSONArray("bans")?.forEachObj { o ->
            bans.add(BanRow(o.optLong("id"), o.optString("ip"), o.optString("reason"), o.optString("by"), o.optString("status"),
                o.optInt("count"), o.optString("banned_at"), o.optString("ends")))
        }
    }
    if (bans.isEmpty()) Empty("No banned IPs.")
    bans.forEach { b ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) {
                ListRow(b.ip, listOf(b.reason.ifEmpty { "no reason" }, "by ${b.by}", b.status, "${b.count} tries",
                    "since ${clockTime(b.bannedAt)}", "until ${clockTime(b.ends)}").joinToString(" · "), "", {})
            }
            TextButton(onClick = { scope.launch { banUnban(b, reload) } }) { Text("Unban", color = vc.accent) }
        }
    }
}

@Composable
private fun ShortcutsPage() {
    val vc = LocalVc.current
    val scope = rememberCoroutineScope()
    val reload = remember { mutableIntStateOf(0) }
    val list = remember { mutableStateListOf<Shortcut>() }
    val editing = remember { mutableStateOf<Shortcut?>(null) }
    Load("shortcut_list", reload.intValue) { j ->
        list.clear()
        j.optJSONArray("shortcuts")?.forEachObj { list.add(Shortcut(it.optLong("id"), it.optInt("n"), it.optString("text"))) }
    }
    fun call(action: String, body: JSONObject) = scope.launch {
        val r = VcApi.lc(action, body)
        if (r.ok) { editing.value = null; reload.intValue++ }
        Live.showNotice(if (r.ok) r.json?.optString("message").orEmpty().ifEmpty { "Saved." } else r.error)
    }
    Text("Type /N in a chat to use shortcut N.", Modifier.padding(14.dp, 6.dp), color = vc.dim, fontSize = 13.sp)
    list.forEach { s ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) { ListRow("/${s.n}", s.text, "", { editing.value = s }) }
            TextButton(onClick = { call("shortcut_delete", JSONObject().put("id", s.id)) }) { Text("Delete", color = vc.dim) }
        }
    }
    val e = editing.value
    if (e == null) TextButton(onClick = { editing.value = Shortcut(0, (list.maxOfOrNull { it.n } ?: 0) + 1, "") }, Modifier.padding(8.dp)) {
        Text("Add shortcut", color = vc.accent)
    } else {
        val n = remember(e) { mutableStateOf(e.n.toString()) }
        val text = remember(e) { mutableStateOf(e.text) }
        Form {
            Text(if (e.id == 0L) "New shortcut" else "Edit /${e.n}", color = vc.text, fontWeight = FontWeight.SemiBold)
            Input(n, "Number")
            Input(text, "Reply text", lines = 3)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = { call("shortcut_save", JSONObject().put("id", e.id).put("n", n.value.toIntOrNull() ?: 0).put("text", text.value)) }) { Text("Save") }
                OutlinedButton(onClick = { editing.value = null }) { Text("Cancel") }
            }
        }
    }
}

@Composable
private fun InstallPage() {
    val vc = LocalVc.current
    val ctx = LocalContext.current
    val key = Live.session?.siteKey.orEmpty()
    Form {
        Text("Your site key", color = vc.dim, fontSize = 13.sp)
        Text(key, color = vc.text, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        OutlinedButton(onClick = { copyText(ctx, key) }) { Text("Copy site key") }
    }
}
