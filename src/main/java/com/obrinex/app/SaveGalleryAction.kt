/*
 * Saves a message's photo to the gallery from the menu: it closes the menu, then either requests
 * storage write permission or saves and reports the outcome in a notice.
 */
package com.obrinex.app

import android.Manifest
import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

class SaveGalleryAction(
    private val ctx: Context,
    private val askGallery: ManagedActivityResultLauncher<String, Boolean>,
    private val m: VcMessage,
    private val menuFor: MutableState<VcMessage?>,
) {
    operator fun invoke() {
        menuFor.value = null
        // When permission is needed, only the request launches; this call saves nothing.
        if (VcMedia.galleryNeedsPermission(ctx)) askGallery.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        else Live.showNotice(if (VcMedia.saveToGallery(ctx, m)) "Saved to Pictures/Obrinex." else "Could not save the photo.")
    }
}
