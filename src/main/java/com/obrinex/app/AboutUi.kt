package com.obrinex.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Whether the About sheet is open; shared so it can be opened from anywhere. */
object AboutUi {
    /**
     * Compose state, so any composable reading it recomposes when it changes.
     */
    var open by mutableStateOf(false)
    const val SITE = "https://chatapp.example"
    const val SUPPORT = "support@chatapp.example"
}
