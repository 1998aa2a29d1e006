/*
 * Turns one JSON object from the history list into an immutable record through [from], and derives
 * the visitor's display label from the name, email, user id and IP fields through visitorLabel.
 */
package com.obrinex.app

import org.json.JSONObject

/** Ended chat entry parsed from the history list; [label] is the visitor's display label. */
data class HistoryItem(
    val sid: String,
    val ip: String?,
    val country: String?,
    val createdAt: String?,
    val endedAt: String,
    val mode: String,
    val agentName: String?,
    val directLink: Boolean,
    val visitorName: String?,
    val visitorEmail: String?,
    val visitorUserid: String?,
    val msgCount: Int,
    val lastMessage: String?,
    val lastReplier: String?,
) {
    /**
     * Recomputed on every read rather than stored, so it always reflects the four fields passed to
     * visitorLabel.
     */
    val label get() = visitorLabel(visitorName, visitorEmail, visitorUserid, ip)
    companion object {
        // Missing keys fall back to defaults: sid and endedAt become an empty string, mode becomes
        // "ai", and msgCount becomes 0. directLink is true only when direct_link is exactly 1, so
        // a missing value or 2 gives false.
        fun from(o: JSONObject) = HistoryItem(
            sid = o.optString("sid"),
            ip = o.str("ip_address"),
            country = o.str("country"),
            createdAt = o.str("created_at"),
            endedAt = o.optString("ended_at", ""),
            mode = o.optString("mode", "ai"),
            agentName = o.str("assigned_admin_name"),
            directLink = o.optInt("direct_link", 0) == 1,
            visitorName = o.str("visitor_name"),
            visitorEmail = o.str("visitor_email"),
            visitorUserid = o.str("visitor_userid"),
            msgCount = o.optInt("msg_count", 0),
            lastMessage = o.str("last_message"),
            lastReplier = o.str("last_message_replier"),
        )
    }
}
