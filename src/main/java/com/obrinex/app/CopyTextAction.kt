package com.obrinex.app

class CopyTextAction(
    private val ctx: android.content.Context,
    private val text: String,
    private val menuFor: androidx.compose.runtime.MutableState<VcMessage?>,
) {
    operator fun invoke() {
            // Cleared first, so the menu closes even if copying throws.
            menuFor.value = null
            copyText(ctx, text)
        }
}
