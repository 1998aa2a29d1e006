package com.obrinex.app

import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

/**
 * Closes the emoji panel as soon as a press interaction is emitted.
 */
internal class EmojiCloseCollector(private val emojiOpen: MutableState<Boolean>) : FlowCollector<Interaction> {
    override suspend fun emit(value: Interaction) {
        // Only Press closes the panel, so it shuts at touch-down. Release and Cancel are ignored.
        if (value is PressInteraction.Press) {
            emojiOpen.value = false
        }
    }
}
