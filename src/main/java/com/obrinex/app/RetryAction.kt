/*
 * Closes the message menu, then passes the message to Vc.retry.
 */
package com.obrinex.app

import androidx.compose.runtime.MutableState

class RetryAction(
    private val m: VcMessage,
    private val menuFor: MutableState<VcMessage?>,
) {
    operator fun invoke() {
        menuFor.value = null
        Vc.retry(m)
    }
}
