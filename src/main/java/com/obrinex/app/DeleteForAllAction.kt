/*
 * Closes the message menu, then calls Vc.delete on the message with true.
 */
package com.obrinex.app

import androidx.compose.runtime.MutableState

class DeleteForAllAction(
    private val m: VcMessage,
    private val menuFor: MutableState<VcMessage?>,
) {
    operator fun invoke() {
        menuFor.value = null
        Vc.delete(m, true)
    }
}
