package com.obrinex.app

class DeleteForAllAction(
    private val m: VcMessage,
    private val menuFor: androidx.compose.runtime.MutableState<VcMessage?>,
) {
    operator fun invoke() {
        menuFor.value = null
        // true is the only difference from DeleteForMeAction, which passes false.
        Vc.delete(m, true)
    }
}
