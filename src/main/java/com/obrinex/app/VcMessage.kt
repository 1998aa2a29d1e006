/*
 * Holds one chat message and converts it to and from the server's snake_case JSON. from and toJson
 * carry the same ten server fields. pending, failed, localPhoto and localFile live only in memory,
 * so they come back as their defaults after a round trip.
 */
package com.obrinex.app

import org.json.JSONObject

data class VcMessage(
    val id: Long?,
    val conversationId: Long?,
    val senderId: Long,
    val kind: String,
    val text: String?,
    val photoUrl: String?,
    val clientId: String?,
    val createdAt: String?,
    val edited: Boolean,
    val deleted: Boolean,
    val pending: Boolean = false,
    val failed: Boolean = false,
    val localPhoto: ByteArray? = null,
    val localFile: String? = null,
) {
    fun toJson(): JSONObject = JSONObject()
        .put("id", id).put("conversation_id", conversationId).put("sender_id", senderId)
        .put("kind", kind).put("text", text).put("photo_url", photoUrl)
        .put("client_id", clientId).put("created_at", createdAt)
        .put("edited", edited).put("deleted", deleted)

    companion object {
        // A null object gives null. A missing kind falls back to "text", and missing edited or
        // deleted flags fall back to false.
        fun from(o: JSONObject?): VcMessage? = o?.let {
            VcMessage(
                id = it.optLongOrNull("id"),
                conversationId = it.optLongOrNull("conversation_id"),
                senderId = it.optLong("sender_id"),
                kind = it.optString("kind", "text"),
                text = it.str("text"),
                photoUrl = it.str("photo_url"),
                clientId = it.str("client_id"),
                createdAt = it.str("created_at"),
                edited = it.optBoolean("edited", false),
                deleted = it.optBoolean("deleted", false),
            )
        }
    }
}
