package com.obrinex.app

import androidx.compose.runtime.MutableState
import org.json.JSONObject

// Saves both the system prompt and the numeric history_turns field in a
// single `ai_prompt_save` call; a non-numeric turns value falls back to 20.
internal suspend fun saveSystemPrompt(prompt: MutableState<String>, turns: MutableState<String>, saving: MutableState<Boolean>) {
    val r = VcApi.lc("ai_prompt_save", JSONObject().put("system_prompt", prompt.value).put("history_turns", turns.value.toIntOrNull() ?: 20))
    // Cleared before branching, so a failed save also re-enables the form.
    saving.value = false
    if (r.ok) {
        // Shows the server's stored value, so "abc" becomes 20, falling back to 20 without a
        // reply.
        turns.value = (r.json?.optInt("history_turns", 20) ?: 20).toString()
        Live.showNotice(r.json?.optString("message").orEmpty())
    } else Live.showNotice(r.error)
}
