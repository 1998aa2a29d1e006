package com.obrinex.app

import androidx.compose.runtime.MutableState
import org.json.JSONObject

// Adds a new agent by name/email/password and, on success, closes the add
// form and reloads the list.
internal suspend fun addTeam(name: String, email: String, pass: String, adding: MutableState<Boolean>, reload: MutableState<Int>) {
    val r = VcApi.lc("team_add", JSONObject().put("full_name", name).put("email", email).put("password", pass))
    Live.showNotice(if (r.ok) r.json?.optString("message").orEmpty() else r.error)
    // On failure the form stays open with its inputs; the notice shows either way.
    if (r.ok) { adding.value = false; reload.value++ }
}
