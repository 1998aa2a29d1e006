/*
 * Holds one conversation summary and converts it to and from JSON with the same snake_case keys.
 * Parsing falls back to 0 for missing counters and read markers and to false for the archived and
 * muted flags, while peerReadId is read through optLongOrNull so it can stay null.
 */
package com.obrinex.app

import org.json.JSONObject

data class VcConversation(
    val id: Long,
    val peer: VcProfile?,
    val lastMessage: VcMessage?,
    val lastMessageAt: String?,
    val unread: Int,
    val myLastReadId: Long,
    val peerDeliveredId: Long,
    val peerReadId: Long?,
    val archived: Boolean,
    val muted: Boolean,
) {
    /**
     * Keys mirror the ones from reads, so this output can be fed back into from, minus the peer's
     * online and last-seen values.
     */
    fun toJson(): JSONObject =
        JSONObject()
            .put("id", id)
            // The peer is serialized with its presence (online, last seen) cleared.
            .put("peer", peer?.copy(online = null, lastSeenAt = null)?.toJson())
            .put("last_message", lastMessage?.toJson())
            .put("last_message_at", lastMessageAt)
            .put("unread", unread)
            .put("my_last_read_id", myLastReadId)
            .put("peer_delivered_id", peerDeliveredId)
            .put("peer_read_id", peerReadId)
            .put("archived", archived)
            .put("muted", muted)

    companion object {
        // Returns null only for a null object; a missing id becomes 0.
        fun from(o: JSONObject?): VcConversation? {
            if (o == null) return null
            return VcConversation(
                id = o.optLong("id"),
                peer = VcProfile.from(o.optJSONObject("peer")),
                lastMessage = VcMessage.from(o.optJSONObject("last_message")),
                lastMessageAt = o.str("last_message_at"),
                unread = o.optInt("unread", 0),
                myLastReadId = o.optLong("my_last_read_id", 0L),
                peerDeliveredId = o.optLong("peer_delivered_id", 0L),
                peerReadId = o.optLongOrNull("peer_read_id"),
                archived = o.optBoolean("archived", false),
                muted = o.optBoolean("muted", false),
            )
        }
    }
}
