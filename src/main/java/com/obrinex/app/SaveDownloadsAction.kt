/*
 * Saves a message's file to downloads from the menu: it closes the menu, then either requests
 * storage write permission or saves and reports the outcome in a notice.
 */
package com.obrinex.app

import android.Manifest
import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

class SaveDownloadsAction(
    private val ctx: Context,
    private val askDownloads: ManagedActivityResultLauncher<String, Boolean>,
    private val m: VcMessage,
    private val menuFor: MutableState<VcMessage?>,
) {
    operator fun invoke() {
        menuFor.value = null
        // Uses the same check as the gallery save; when it is true, only the permission request
        // launches, and this call saves nothing.
        if (VcMedia.galleryNeedsPermission(ctx)) {
            askDownloads.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        } else {
            Live.showNotice(if (VcFiles.saveToDownloads(ctx, m)) "Saved to Download/Obrinex." else "Could not save the file.")
        }
    }
}
