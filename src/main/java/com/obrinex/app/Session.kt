/*
 * Holds a signed-in session and converts it to and from JSON, with toJson writing the same
 * snake_case keys that fromJson reads.
 */
package com.obrinex.app

import org.json.JSONObject

data class Session(
    val token: String,
    val siteKey: String,
    val adminId: Long,
    val fullName: String,
    val ctype: String,
    val wsUrl: String,
    val appUrl: String,
    val email: String = "",
) {
    fun toJson(): String = JSONObject()
        .put("token", token).put("site_key", siteKey).put("admin_id", adminId)
        .put("full_name", fullName).put("ctype", ctype).put("ws_url", wsUrl)
        .put("app_url", appUrl).put("email", email).toString()

    companion object {
        // getString throws when token or site_key is absent; other fields fall back to
        // optLong/optString defaults, with fixed URLs when ws_url or app_url is missing.
        fun fromJson(o: JSONObject) = Session(
            o.getString("token"), o.getString("site_key"), o.optLong("admin_id"),
            o.optString("full_name"), o.optString("ctype"), o.optString("ws_url", "wss://app.chatdesk.example/ws/"),
            o.optString("app_url", "https://app.chatdesk.example"), o.optString("email", ""),
        )
    }
}
