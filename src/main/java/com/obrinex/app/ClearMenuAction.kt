package com.obrinex.app

class ClearMenuAction(
    private val menuFor: androidx.compose.runtime.MutableState<VcMessage?>,
) {
    /**
     * Only clears menuFor; unlike the other actions, it touches no message.
     */
    operator fun invoke() { menuFor.value = null }
}
