/*
 * Closes the message menu by clearing the state holding its target message.
 */
package com.obrinex.app

import androidx.compose.runtime.MutableState

class ClearMenuAction(
    private val menuFor: MutableState<VcMessage?>,
) {
    operator fun invoke() { menuFor.value = null }
}
