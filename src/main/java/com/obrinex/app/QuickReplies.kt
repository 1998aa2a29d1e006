/*
 * Renders the chat composer and keeps its own TextFieldValue, so the caret and selection survive
 * while the caller owns only the plain string. Every edit path (typing, an autocomplete row, the
 * dropdown menu and the emoji picker) builds a new TextFieldValue and sends it through
 * updateInput. updateInput caps the length, stores the value in the shared tfv state and reports
 * the text through onText. Typing passes through onChange first, which may turn a "/N " sequence
 * into that reply's filled text. The caller must feed the reported text back as text, or the local
 * value is reset with the caret at the end.
 */
package com.obrinex.app

import android.content.Context
import android.view.ViewGroup
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.emoji2.emojipicker.EmojiPickerView

/**
 * Matches a slash at the start of the text or after one whitespace character, then any run of
 * digits, possibly none. The \z anchor pins the match to the end of the string, and only the text
 * before the caret is searched.
 */
private val TOKEN = Regex("(^|\\s)/(\\d*)\\z")
/**
 * Returns the slash index and the typed digits when a collapsed caret sits right after such a
 * token, otherwise null, and any selected range gives null. For "hi /12" with the caret at 6, the
 * match " /12" starts at 2, and the group-1 space adds 1, giving (3, "12").
 */
private fun tokenBefore(v: TextFieldValue): Pair<Int, String>? {
    if (v.selection.start != v.selection.end) return null
    val pre = v.text.substring(0, v.selection.start)
    val m = TOKEN.find(pre) ?: return null
    // Skipping the whitespace captured by group 1 keeps that space in the text when the range from
    // here to the caret is replaced; at the start of the text group 1 is empty.
    val numStart = m.range.first + m.groupValues[1].length
    return numStart to m.groupValues[2]
}

/**
 * Splices insert over [start, end) and collapses the caret just after the inserted text, dropping
 * any earlier selection; start and end must be valid indices with start <= end.
 */
private fun TextFieldValue.replace(start: Int, end: Int, insert: String): TextFieldValue {
    val newText = text.substring(0, start) + insert + text.substring(end)
    return TextFieldValue(newText, TextRange(start + insert.length))
}

/**
 * The chat input: `[emoji] input [quick replies?][attach?][camera?]` in one rounded pill, plus a send button.
 *  - emoji  : opens the AndroidX EmojiPickerView in place of the keyboard; the icon flips to a
 *             keyboard toggle while that's open and closing it restores the keyboard + focus.
 *  - attach : shown when [onAttach] is supplied.
 *  - camera : shown when [onCamera] is supplied and the field is empty.
 * Quick replies: `bolt` opens a picker menu; a "/N" token before the caret lists matching replies,
 * and typing a space after "/N" expands it into the reply text.
 * [onText] fires for every text change.
 */
@Composable
fun ChatInputBar(
    text: String,
    onText: (String) -> Unit,
    fill: QuickFill,
    placeholder: String,
    canSend: Boolean,
    onSend: () -> Unit,
    modifier: Modifier = Modifier,
    onAttach: (() -> Unit)? = null,
    onCamera: (() -> Unit)? = null,
    /** replaces the attach and camera icons with a spinner. */
    busy: Boolean = false,
    /** maximum text length; longer input is cut to this length. */
    maxChars: Int = 4000,
) {
    // local caret/selection state; reset when the external text differs from it.
    val tfv = remember { mutableStateOf(TextFieldValue(text, TextRange(text.length))) }
    // Runs on every composition. If the caller echoes back the string that updateInput stored, the
    // texts match and the caret is kept; any other external text, such as a cleared field,
    // replaces the local value with the caret at the end.
    if (tfv.value.text != text) tfv.value = TextFieldValue(text, TextRange(text.length))
    val menu = remember { mutableStateOf(false) }
    val showEmoji = remember { mutableStateOf(false) }
    val vc = LocalVc.current
    val replies = Vc.quickReplies

    val keyboard = LocalSoftwareKeyboardController.current
    val focus = remember { FocusRequester() }
    // while the emoji panel is open, back closes the panel.
    BackHandler(enabled = showEmoji.value) { showEmoji.value = false }
    // pressing the text field closes the emoji panel.
    val src = remember { MutableInteractionSource() }
    LaunchedEffect(src) { src.interactions.collect(EmojiCloseCollector(showEmoji)) }
    // quick replies open when the caret sits after a standalone "/N" token
    val tok = if (replies.isNotEmpty()) tokenBefore(tfv.value) else null
    // Prefix match on the decimal form: "1" lists replies 1, 10 and 12, and a bare "/" with no
    // digits lists every reply.
    val matching = tok?.let { (_, num) -> replies.filter { it.n.toString().startsWith(num) } }.orEmpty()

    Column(modifier.fillMaxWidth().background(vc.panel)) {
        // "/N" autocomplete
        if (tok != null && matching.isNotEmpty()) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(start = 10.dp, top = 6.dp, end = 10.dp)
                    .heightIn(max = 180.dp)
                    .background(vc.row, RoundedCornerShape(14.dp))
                    .verticalScroll(rememberScrollState()),
            ) {
                matching.forEach { r ->
                    val preview = fill.apply(r.text).replace(Regex("\\s+"), " ").trim()
                    // The row whose number equals the typed digits exactly is drawn in accent and
                    // bold, so with "/1" reply 1 is highlighted while 10 and 12 stay plain.
                    // Previews collapse whitespace runs to single spaces and are trimmed.
                    Text(
                        "/${r.n}  $preview",
                        color = if (r.n.toString() == tok.second) vc.accent else vc.text,
                        fontSize = 13.sp,
                        fontWeight = if (r.n.toString() == tok.second) FontWeight.Bold else FontWeight.Normal,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                val expanded = fill.apply(r.text)
                                val tfvCurrent = tfv.value
                                // Replaces the range from the slash index captured in tok through
                                // the current caret with the filled reply. No trailing space is
                                // added here, unlike the space-triggered expansion in onChange.
                                updateInput(maxChars, onText, tfv, tfvCurrent.replace(tok.first, tfvCurrent.selection.start, expanded))
                            }
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                    )
                }
            }
        }

        Row(
            Modifier.fillMaxWidth().padding(start = 8.dp, end = 8.dp, top = 8.dp, bottom = 10.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            // The one rounded pill: [emoji][input][quick-reply?][attach?][camera?]
            Row(
                Modifier
                    .weight(1f)
                    .heightIn(min = 46.dp)
                    .clip(RoundedCornerShape(24.dp))
                    .background(vc.row)
                    .padding(horizontal = 4.dp),
                verticalAlignment = Alignment.Bottom,
            ) {
                // One button toggles both ways. Opening hides the keyboard before showing the
                // panel; closing requests focus before keyboard?.show(), since the controller from
                // LocalSoftwareKeyboardController can be null.
                BarIcon(if (showEmoji.value) CallIcons.keyboard else CallIcons.emoji,
                    if (showEmoji.value) "Keyboard" else "Emoji") {
                    if (showEmoji.value) {
                        showEmoji.value = false; focus.requestFocus(); keyboard?.show()
                    } else {
                        keyboard?.hide(); showEmoji.value = true
                    }
                }
                Box(
                    Modifier.weight(1f).heightIn(min = 46.dp).padding(horizontal = 4.dp, vertical = 12.dp),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    // The placeholder is drawn beneath the field in the same Box, only while the
                    // local text is empty, because BasicTextField has no placeholder of its own.
                    if (tfv.value.text.isEmpty()) Text(placeholder, color = vc.dim, fontSize = 15.sp,
                        maxLines = 1)
                    // The change callback is remembered with replies, maxChars, onText and fill as
                    // keys, so it is rebuilt only when one of them changes. Every keystroke goes
                    // through onChange so the "/N " expansion can intercept it, and src carries
                    // the field's presses to the collector above.
                    BasicTextField(
                        tfv.value,
                        remember(replies, maxChars, onText, fill) { { nv: TextFieldValue -> onChange(replies, fill, tfv, maxChars, onText, nv) } },
                        textStyle = TextStyle(color = vc.text, fontSize = 15.sp),
                        cursorBrush = SolidColor(vc.accent),
                        maxLines = 5,
                        interactionSource = src,
                        modifier = Modifier.fillMaxWidth().focusRequester(focus),
                    )
                }
                if (replies.isNotEmpty()) {
                    Box { // hosts the bolt icon and the menu anchored to it
                    BarIcon(CallIcons.bolt, "Quick replies") { menu.value = true }
                    // Lists every reply, not only those matching a token, each previewed in at
                    // most two lines and 280 dp. Choosing one inserts its filled text at the
                    // caret, replacing any selection. A separating space is added only after
                    // non-whitespace, so "ok" becomes "ok <reply>" while an empty field gets none.
                    DropdownMenu(menu.value, { menu.value = false }, Modifier.heightIn(max = 320.dp)) {
                        replies.forEach { r ->
                            val s = fill.apply(r.text).replace(Regex("\\s+"), " ").trim()
                            DropdownMenuItem(
                                text = { Text("/${r.n}  $s", fontSize = 13.sp, maxLines = 2,
                                    overflow = TextOverflow.Ellipsis,
                                    modifier = Modifier.widthIn(max = 280.dp)) },
                                onClick = {
                                    menu.value = false
                                    val expanded = fill.apply(r.text)
                                    val tfvCurrent = tfv.value
                                    val s = tfvCurrent.selection.start
                                    // separate the inserted reply with a space only when it follows non-whitespace
                                    val sep = if (s > 0 && !tfvCurrent.text[s - 1].isWhitespace()) " " else ""
                                    updateInput(maxChars, onText, tfv, tfvCurrent.replace(s, tfvCurrent.selection.end, sep + expanded))
                                },
                            )
                        }
                    }
                    }
                }
                // Uses the same 40 by 46 dp footprint as a BarIcon; while busy, neither attach nor
                // camera can be pressed.
                if (busy) Box(Modifier.size(40.dp, 46.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(Modifier.size(18.dp), color = vc.accent, strokeWidth = 2.dp)
                } else {
                    // Both attach and camera close the emoji panel before calling out, so the
                    // panel is not left open over whatever the callback shows.
                    if (onAttach != null) BarIcon(CallIcons.attach, "Attach") { showEmoji.value = false; onAttach() }
                    // Checked against the local value, so the camera button disappears as soon as
                    // the field has any text.
                    if (onCamera != null && tfv.value.text.isEmpty()) {
                        BarIcon(CallIcons.camera, "Camera") { showEmoji.value = false; onCamera() } // same panel reset as attach above
                    }
                }
            }
            // Gap before the send button, whose enabled state and colour come only from canSend
            // and never from the text held here.
            Spacer(Modifier.width(8.dp))
            // send: accent when something's sendable, else faded and disabled.
            Box(
                Modifier.size(46.dp).clip(CircleShape)
                    .background(if (canSend) vc.accent else vc.accent.copy(alpha = 0.4f))
                    .clickable(enabled = canSend, onClick = onSend),
                contentAlignment = Alignment.Center,
            ) { Icon(CallIcons.send, "Send", Modifier.size(22.dp), tint = vc.onAccent) }
        }
        // the emoji picker panel, shown in place of the keyboard
        if (showEmoji.value) {
            // Remembered so AndroidView gets the same factory across compositions; the picker view
            // fills the 300 dp box given below.
            val factory = remember {
                { ctx: Context ->
                    EmojiPickerView(ctx).apply {
                        layoutParams = ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT,
                        )
                    }
                }
            }
            // The update lambda re-registers the pick listener and is re-remembered when maxChars
            // or onText change. The listener reads tfv.value when an emoji is picked, so it
            // inserts at the current caret and replaces any selection.
            val pickEmoji = remember(maxChars, onText) { { view: EmojiPickerView ->
                view.setOnEmojiPickedListener { e ->
                    val tfvCurrent = tfv.value
                    val s = tfvCurrent.selection.start
                    updateInput(maxChars, onText, tfv, tfvCurrent.replace(s, tfvCurrent.selection.end, e.emoji))
                }
            } }
            // This fixed-height box sits below the input row while the panel is open, in the space
            // the keyboard would take.
            AndroidView(factory, Modifier.fillMaxWidth().height(300.dp).background(vc.panel), update = pickEmoji)
        }
    }
}

/** Stores [v] cut to [maxChars] characters and reports its text to [onText]. */
private fun updateInput(maxChars: Int, onText: (String) -> Unit, tfv: MutableState<TextFieldValue>, v: TextFieldValue) {
    // Keeps the first maxChars characters and clamps the caret, collapsing any selection to its
    // start. For example, with maxChars 4000, 4010 characters and the caret at 4010 become 4000
    // characters with the caret at 4000.
    val capped = if (v.text.length > maxChars) {
        TextFieldValue(v.text.take(maxChars), TextRange(minOf(v.selection.start, maxChars)))
    } else v
    // The state is written before onText, so when the caller echoes capped.text back, the check in
    // ChatInputBar sees equal text and keeps this caret.
    tfv.value = capped
    onText(capped.text)
}

/** A tight in-pill affordance button (emoji / attach / camera). */
@Composable private fun BarIcon(icon: ImageVector, label: String, onClick: () -> Unit) {
    val vc = LocalVc.current
    Box(
        Modifier.size(40.dp, 46.dp).clip(CircleShape).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, label, Modifier.size(24.dp), tint = vc.dim)
    }
}

/**
 * Decides whether a keystroke expands a quick reply, then hands the result to updateInput. Only a
 * change that grows the text by exactly one character, with a space just before the caret,
 * qualifies. Pastes, deletions and other characters pass straight through.
 */
private fun onChange(list: SnapshotStateList<QuickReply>, fill: QuickFill, tfv: MutableState<TextFieldValue>, maxChars: Int, onText: (String) -> Unit, nv: TextFieldValue) {
    val before = tfv.value
    // expand a "/N" token only when a single space was just typed right after it
    if (list.isNotEmpty() &&
        nv.text.length == before.text.length + 1 &&
        nv.selection.start > 0 &&
        nv.text[nv.selection.start - 1] == ' '
    ) {
        // Rebuilds the value as it was before the space, with the caret at its end, so tokenBefore
        // finds the token there; text after the caret is left out only for this lookup.
        val afterSpace = TextFieldValue(nv.text.substring(0, nv.selection.start - 1), TextRange(nv.selection.start - 1))
        // An empty digit run, or one too large for Int, gives null, and an unknown number finds no
        // reply; each falls through to the plain update. With duplicate numbers, the first reply
        // wins. For example, "hi /3" plus a space, where reply 3 fills to "Thanks!", replaces
        // indices 3 to 6 and gives "hi Thanks! " with the caret at 11.
        tokenBefore(afterSpace)?.let { (start, num) ->
            num.toIntOrNull()?.let { k -> list.firstOrNull { it.n == k } }?.let { r ->
                updateInput(maxChars, onText, tfv, nv.replace(start, nv.selection.start, fill.apply(r.text) + " "))
                // Returns so that the raw value still holding "/3 " is not stored after the
                // expansion.
                return
            }
        }
    }
    // Any other change, including a space typed with no matching token before it, is stored as
    // typed.
    updateInput(maxChars, onText, tfv, nv)
}
