package com.obrinex.app

import androidx.compose.runtime.MutableState
import org.json.JSONObject

// Saves the AI mode, reply language and widget language in a single
// `ai_settings_save` call.
internal suspend fun saveAiSettings(mode: MutableState<String>, reply: MutableState<String>, widget: MutableState<String>, saving: MutableState<Boolean>) {
    val r = VcApi.lc("ai_settings_save", JSONObject()
        .put("ai_mode", mode.value)
        .put("reply_language", reply.value)
        .put("widget_lang", widget.value))
    // Cleared on both outcomes, so the form re-enables after a failed save too.
    saving.value = false
    // On success this shows the server's message, or an empty notice if there is none.
    Live.showNotice(if (r.ok) r.json?.optString("message").orEmpty() else r.error)
}
