package com.obrinex.app

class EditAction(
    private val m: VcMessage,
    private val menuFor: androidx.compose.runtime.MutableState<VcMessage?>,
    private val editing: androidx.compose.runtime.MutableState<VcMessage?>,
    private val textState: androidx.compose.runtime.MutableState<String>,
) {
    operator fun invoke() {
        menuFor.value = null
        editing.value = m
        // A message with null text starts editing from an empty field.
        textState.value = m.text ?: ""
    }
}
