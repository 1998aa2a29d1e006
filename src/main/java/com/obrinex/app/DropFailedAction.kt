/*
 * Closes the message menu, then hands the message to Vc.dropFailed.
 */
package com.obrinex.app

import androidx.compose.runtime.MutableState

class DropFailedAction(
    private val m: VcMessage,
    private val menuFor: MutableState<VcMessage?>,
) {
    operator fun invoke() {
        menuFor.value = null
        Vc.dropFailed(m)
    }
}
