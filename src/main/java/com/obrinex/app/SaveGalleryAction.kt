package com.obrinex.app

import android.Manifest

class SaveGalleryAction(
    private val ctx: android.content.Context,
    private val askGallery: androidx.activity.compose.ManagedActivityResultLauncher<String, Boolean>,
    private val m: VcMessage,
    private val menuFor: androidx.compose.runtime.MutableState<VcMessage?>,
) {
    operator fun invoke() {
            menuFor.value = null
            // When permission is needed, only the request launches and nothing is saved; otherwise
            // the notice reports the save result.
            if (VcMedia.galleryNeedsPermission(ctx)) askGallery.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            else Live.showNotice(if (VcMedia.saveToGallery(ctx, m)) "Saved to Pictures/Obrinex." else "Could not save the photo.")
        }
}
