package com.obrinex.app

import android.Manifest

class SaveDownloadsAction(
    private val ctx: android.content.Context,
    private val askDownloads: androidx.activity.compose.ManagedActivityResultLauncher<String, Boolean>,
    private val m: VcMessage,
    private val menuFor: androidx.compose.runtime.MutableState<VcMessage?>,
) {
    operator fun invoke() {
            menuFor.value = null
            // When permission is needed, only the request is launched; nothing is saved in this
            // call.
            if (VcMedia.galleryNeedsPermission(ctx)) {
                askDownloads.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            } else {
                // The notice reports whether saveToDownloads returned true.
                Live.showNotice(if (VcFiles.saveToDownloads(ctx, m)) "Saved to Download/Obrinex." else "Could not save the file.")
            }
        }
}
