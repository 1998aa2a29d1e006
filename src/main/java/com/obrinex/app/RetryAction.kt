package com.obrinex.app

class RetryAction(
    private val m: VcMessage,
    private val menuFor: androidx.compose.runtime.MutableState<VcMessage?>,
) {
    operator fun invoke() {
            // Cleared before retrying, so the menu closes whatever the outcome.
            menuFor.value = null
            Vc.retry(m)
        }
}
