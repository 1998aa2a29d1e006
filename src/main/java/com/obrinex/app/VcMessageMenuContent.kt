/*
 * Builds the long-press menu for one chat message and adds only the entries that the message's
 * kind, flags and age allow. Each entry's click handler is remembered against the values it
 * captures. The handler builds an action object and calls it at once, always passing menuForState.
 * Edit also receives editingState and textState. Open, download and gallery entries appear only
 * when VcFiles.has or VcMedia.has accepts the message.
 */
package com.obrinex.app

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * Menu labels, shown in the order their entries are added below.
 */
private const val copyText = "Copy"
private const val openFileText = "Open"
private const val downloadsText = "Save to Downloads"
private const val galleryText = "Save to gallery"
private const val resendText = "Resend"
private const val discardText = "Discard"
private const val editText = "Edit"
private const val deleteLocalText = "Delete for me"
private const val unsendText = "Delete for everyone"

@Composable
internal fun ColumnScope.VcMessageMenuContent(
    message: VcMessage, context: Context,
    askDownloads: ManagedActivityResultLauncher<String, Boolean>,
    askGallery: ManagedActivityResultLauncher<String, Boolean>,
    mine: Boolean,
    textState: MutableState<String>,
    menuForState: MutableState<VcMessage?>,
    editingState: MutableState<VcMessage?>,
) {
    val t = message.text
    val isCall = message.kind == "call"
    val isFile = message.kind == "file"
    if (t != null && !message.deleted && !isCall && !isFile) {
        // Keyed on context and text, so the handler is rebuilt when either changes; the trailing
        // call runs the new action immediately.
        DropdownMenuItem(text = { Text(copyText) }, onClick = remember(context, t) { { CopyTextAction(context, t, menuForState)() } })
    }
    if (isFile && !message.deleted && VcFiles.has(message)) {
        DropdownMenuItem(text = { Text(openFileText) }, onClick = remember(context, message) { { OpenFileAction(context, message, menuForState)() } })
        DropdownMenuItem(text = { Text(downloadsText) }, onClick = remember(context, askDownloads, message) { { SaveDownloadsAction(context, askDownloads, message, menuForState)() } })
    }
    if (message.kind == "photo" && !message.deleted && VcMedia.has(message)) {
        DropdownMenuItem(text = { Text(galleryText) }, onClick = remember(context, askGallery, message) { { SaveGalleryAction(context, askGallery, message, menuForState)() } })
    }
    // Failed messages get Resend and Discard whatever their owner, kind or deleted flag.
    if (message.failed) {
        DropdownMenuItem(text = { Text(resendText) }, onClick = remember(message) { { RetryAction(message, menuForState)() } })
        DropdownMenuItem(text = { Text(discardText) }, onClick = remember(message) { { DropFailedAction(message, menuForState)() } })
    }
    // Edit needs an own, id-bearing text message with minutesSince below 15; for example, 14
    // minutes shows Edit, but 15 does not.
    if (mine && message.id != null && !message.deleted && !isCall && !isFile && minutesSince(message.createdAt) < 15) {
        DropdownMenuItem(text = { Text(editText) }, onClick = remember(message, textState) { { EditAction(message, menuForState, editingState, textState)() } })
    }
    // Any message with an id can be removed locally, including deleted or failed ones.
    if (message.id != null) {
        DropdownMenuItem(text = { Text(deleteLocalText) }, onClick = remember(message) { { DeleteForMeAction(message, menuForState)() } })
    }
    // Unlike Edit, unsending allows files and a 60-minute window, but still excludes calls and
    // deleted messages.
    if (mine && message.id != null && !message.deleted && !isCall && minutesSince(message.createdAt) < 60) {
        DropdownMenuItem(text = { Text(unsendText) }, onClick = remember(message) { { DeleteForAllAction(message, menuForState)() } })
    }
}
