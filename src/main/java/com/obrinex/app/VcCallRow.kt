/*
 * Builds a call-log row from a chat message whose text holds the call details as JSON, taking
 * direction, outcome, media, duration and time from it.
 */
package com.obrinex.app

import java.time.Instant

import org.json.JSONObject

/** A "call" message rendered as a call-log row. */
data class VcCallRow(
    val message: VcMessage,
    val peer: VcProfile?,
    val conversationId: Long,
    val incoming: Boolean,        // received from the other party
    val missed: Boolean,          // incoming + not-answered
    val video: Boolean,
    val result: String,
    val duration: Int,
    val atMs: Long,
) {
    companion object {
        fun from(m: VcMessage, peer: VcProfile?, myId: Long): VcCallRow? {
            // Messages without a conversation give no row.
            if (m.conversationId == null) return null
            // Missing or malformed text becomes an empty object, so every field below falls back
            // to its default.
            val o = try { JSONObject(m.text ?: "") } catch (e: Exception) { JSONObject() }
            val incoming = m.senderId != myId
            // A missing "call" key counts as "failed".
            val result = o.optString("call", "failed")
            // A missing or unparsable timestamp becomes 0.
            val at = try { Instant.parse(m.createdAt ?: "").toEpochMilli() } catch (e: Exception) { 0L }
            return VcCallRow(m, peer, m.conversationId, incoming,
                missed = incoming && (result == "missed" || result == "busy"),
                video = o.optString("media") == "video", result = result,
                duration = o.optInt("duration", 0), atMs = at)
        }
    }
}
