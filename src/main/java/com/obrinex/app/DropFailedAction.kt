package com.obrinex.app

class DropFailedAction(
    private val m: VcMessage,
    private val menuFor: androidx.compose.runtime.MutableState<VcMessage?>,
) {
    operator fun invoke() {
            // Cleared first, so the menu closes even if dropFailed throws.
            menuFor.value = null
            Vc.dropFailed(m)
        }
}
