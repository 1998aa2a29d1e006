/* STAND-IN server, live-chat settings part (see StandInServer.kt): the actions of /api/lc.php. */
package com.obrinex.stub

import org.json.JSONObject

/**
 * Answers the live-chat settings actions for the signed-in account, always on that account's own
 * site. A request whose site_key differs is refused first. The action string then picks a branch
 * that reads or changes the Site and replies with srv.ok() or srv.fail(). Shortcut saves and
 * deletes also push the refreshed quick replies to the site's connected agents.
 */
class SettingsApi(private val srv: StandInServer) {
    fun handle(a: Account, b: JSONObject): JSONObject {
        val s = a.site
        val d = b.optJSONObject("data") ?: JSONObject()
        if (b.optString("site_key") != s.key) return srv.fail("This site is not yours.")
        return when (b.optString("action")) {
            "team_list" -> srv.ok().put("members", arr(srv.accounts.filter { it.site == s }.map {
                JSONObject().put("id", it.id).put("email", it.email).put("name", it.name).put("owner", it.ctype == "owner")
                    .put("status", if (it.active) "active" else "invited").put("last_login", it.lastLogin ?: "").put("me", it == a)
            }))
            "team_add" -> {
                val email = d.optString("email").trim()
                when {
                    a.ctype != "owner" -> srv.fail("Only the owner can add agents.")
                    d.optString("full_name").isBlank() || !email.contains('@') -> srv.fail("Please enter a name and a valid email.")
                    d.optString("password").length < 6 -> srv.fail("Passwords need at least 6 characters.")
                    srv.accounts.any { it.email.equals(email, true) } -> srv.fail("An account with this email already exists.")
                    else -> {
                        srv.addAccount(email, d.optString("password"), d.optString("full_name").trim(), "admin", s)
                        srv.ok().put("message", "${d.optString("full_name").trim()} can now sign in.")
                    }
                }
            }
            "ban_list" -> srv.ok().put("bans", arr(s.bans.map { it.json() }))
            "ban_unban" -> s.bans.firstOrNull { it.id == d.optLong("id") }?.let {
                srv.live.unban(s, it.ip); srv.ok().put("message", "IP ${it.ip} unbanned.")
            } ?: srv.fail("This ban is gone already.")
            "ai_settings_get" -> srv.ok().put("ai_mode", s.aiMode).put("reply_language", s.replyLanguage).put("widget_lang", s.widgetLang)
            "ai_settings_save" -> {
                s.aiMode = d.optString("ai_mode", s.aiMode); s.replyLanguage = d.optString("reply_language", s.replyLanguage)
                s.widgetLang = d.optString("widget_lang", s.widgetLang)
                srv.ok().put("message", "AI settings saved.")
            }
            "ai_prompt_get" -> srv.ok().put("system_prompt", s.prompt).put("history_turns", s.turns)
            "ai_prompt_save" -> {
                s.prompt = d.optString("system_prompt"); s.turns = d.optInt("history_turns", 20).coerceIn(1, 100)
                srv.ok().put("message", "Prompt saved.").put("history_turns", s.turns)
            }
            "shortcut_list" -> srv.ok().put("shortcuts", arr(s.shortcuts.sortedBy { it.optInt("n") }))
            "shortcut_save" -> {
                val id = d.optLong("id"); val n = d.optInt("n"); val text = d.optString("text").trim()
                when {
                    n <= 0 || text.isEmpty() -> srv.fail("A shortcut needs a number above 0 and a text.")
                    s.shortcuts.any { it.optInt("n") == n && it.optLong("id") != id } -> srv.fail("Shortcut /$n exists already.")
                    else -> {
                        s.shortcuts.removeIf { it.optLong("id") == id }
                        s.shortcuts.add(JSONObject().put("id", if (id > 0) id else srv.nextId()).put("n", n).put("text", text))
                        srv.toAgents(s, srv.live.quickReplies(s))
                        srv.ok().put("message", "Shortcut /$n saved.")
                    }
                }
            }
            "shortcut_delete" -> {
                s.shortcuts.removeIf { it.optLong("id") == d.optLong("id") }
                srv.toAgents(s, srv.live.quickReplies(s))
                srv.ok().put("message", "Shortcut deleted.")
            }
            else -> srv.fail("Unknown action.")
        }
    }
}
