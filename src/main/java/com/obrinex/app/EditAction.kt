/*
 * Closes the menu and starts editing by storing the message in the editing state and loading its
 * text.
 */
package com.obrinex.app

import androidx.compose.runtime.MutableState

class EditAction(
    private val m: VcMessage,
    private val menuFor: MutableState<VcMessage?>,
    private val editing: MutableState<VcMessage?>,
    private val textState: MutableState<String>,
) {
    operator fun invoke() {
        menuFor.value = null
        editing.value = m
        // Null text becomes an empty string.
        textState.value = m.text ?: ""
    }
}
