/*
 * Turns one JSON object from the admin inbox payload into an immutable row. The from factory reads
 * each field by its server key and falls back to defaults where a key is missing. The label
 * property derives a display name from the visitor fields and the IP each time it is read.
 */
package com.obrinex.app

import org.json.JSONObject

/** Admin inbox row. */
data class ChatSession(
    val sid: String,
    val mode: String,
    val assignedAdminId: Long?,
    val createdAt: String?,
    val lastActivity: String?,   // falls back to created_at when absent
    val ip: String?,
    val country: String?,
    val directLink: Boolean,
    // Visitor details; null when the payload has none.
    val visitorName: String?,
    val visitorEmail: String?,
    val visitorUserid: String?,
    val visitorPhone: String?,
    val lastMessage: String?,
    val lastReplier: String?,
) {
    /**
     * Recomputed on every read by passing the visitor's name, email, user id and IP to
     * visitorLabel; nothing is cached.
     */
    val label: String
        get() = visitorLabel(visitorName, visitorEmail, visitorUserid, ip)

    companion object {
        // mode defaults to "ai" when the key is absent. directLink accepts either encoding:
        // integer 1 or boolean true both give true, while 0, false or a missing key give false.
        fun from(o: JSONObject) = ChatSession(
            sid             = o.optString("sid"),
            mode            = o.optString("mode", "ai"),
            assignedAdminId = o.optLongOrNull("assigned_admin_id"),
            createdAt       = o.str("created_at"),
            lastActivity    = o.str("last_activity") ?: o.str("created_at"),
            ip              = o.str("ip_address"),
            country         = o.str("country"),
            directLink      = o.optInt("direct_link", 0) == 1 || o.optBoolean("direct_link", false),
            visitorName     = o.str("visitor_name"),
            visitorEmail    = o.str("visitor_email"),
            visitorUserid   = o.str("visitor_userid"),
            visitorPhone    = o.str("visitor_phone"),
            lastMessage     = o.str("last_message"),
            lastReplier     = o.str("last_message_replier"),
        )
    }
}
