package com.obrinex.app

class OpenFileAction(
    private val ctx: android.content.Context,
    private val m: VcMessage,
    private val menuFor: androidx.compose.runtime.MutableState<VcMessage?>,
) {
    operator fun invoke() {
            // Cleared before opening, so the menu closes even if opening fails.
            menuFor.value = null
            VcFiles.open(ctx, m)
        }
}
