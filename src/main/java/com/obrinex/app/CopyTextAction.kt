/*
 * Copies a message's text from the menu: invoking first closes the menu, then copyText puts the
 * text on the clipboard as plain text and shows a notice.
 */
package com.obrinex.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.runtime.MutableState

class CopyTextAction(
    private val ctx: Context,
    private val text: String,
    private val menuFor: MutableState<VcMessage?>,
) {
    operator fun invoke() {
        menuFor.value = null
        copyText(ctx, text)
    }
}

/** Puts [text] on the clipboard. */
fun copyText(ctx: Context, text: String) {
    // If the clipboard service can't be had as a ClipboardManager, this returns silently, with no
    // notice.
    val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return
    cm.setPrimaryClip(ClipData.newPlainText("Obrinex", text))
    Live.showNotice("Copied.")
}
