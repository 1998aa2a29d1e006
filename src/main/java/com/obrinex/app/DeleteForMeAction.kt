package com.obrinex.app

class DeleteForMeAction(
    private val m: VcMessage,
    private val menuFor: androidx.compose.runtime.MutableState<VcMessage?>,
) {
    operator fun invoke() {
        menuFor.value = null
        // false is the only difference from DeleteForAllAction, which passes true.
        Vc.delete(m, false)
    }
}
