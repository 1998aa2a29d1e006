package com.obrinex.app

import android.content.Context
import org.json.JSONObject

/** Keeps the signed-in [Session] across restarts. */
object TokenStore {
    private const val PREFS = "obrinex_auth"

    /** The stored session, or null when none is stored or it can't be read. */
    fun load(ctx: Context): Session? = try {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("session", null)
            ?.let { Session.fromJson(JSONObject(it)) }
    } catch (_: Exception) { null }

    fun save(ctx: Context, s: Session) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("session", s.toJson()).apply()
    }

    fun clear(ctx: Context) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove("session").apply()
    }
}
