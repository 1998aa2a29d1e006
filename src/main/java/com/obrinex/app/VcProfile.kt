package com.obrinex.app

import org.json.JSONObject

/**
 * A user profile. The same shape is used for the signed-in account and for
 * everyone else; fields missing from the JSON become null.
 */
data class VcProfile(
    val id: Long,
    val handle: String?,
    val displayName: String,
    val bio: String,
    val photoUrl: String?,
    val verified: Boolean,
    val online: Boolean?,
    val lastSeenAt: String?,
    val deleted: Boolean,
    val status: String?,
    val readReceipts: Boolean?,
    val suspendedUntil: String? = null,
    val notice: String? = null,
) {
    /** The handle with a leading "@", or empty when there is none. */
    val at: String get() = if (handle != null) "@$handle" else ""

    /** Serializes the profile with the same keys that [from] reads. */
    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("handle", handle)
        .put("display_name", displayName)
        .put("bio", bio)
        .put("photo_url", photoUrl)
        .put("verified", verified)
        .put("online", online)
        .put("last_seen_at", lastSeenAt)
        .put("deleted", deleted)
        .put("status", status)
        .put("read_receipts", readReceipts)
        .put("suspended_until", suspendedUntil)
        .put("notice", notice)

    companion object {
        // Returns null only for a null object. A missing id reads as 0, and a missing display name
        // or bio reads as an empty string.
        fun from(o: JSONObject?): VcProfile? {
            if (o == null) return null
            // online is null when the key is absent or JSON null. read_receipts is null only when
            // the key is absent, so an explicit JSON null reads as false.
            return VcProfile(
                id = o.optLong("id"),
                handle = o.str("handle"),
                displayName = o.optString("display_name", ""),
                bio = o.optString("bio", ""),
                photoUrl = o.str("photo_url"),
                verified = o.optBoolean("verified", false),
                online = if (o.has("online") && !o.isNull("online")) o.optBoolean("online") else null,
                lastSeenAt = o.str("last_seen_at"),
                deleted = o.optBoolean("deleted", false),
                status = o.str("status"),
                readReceipts = if (o.has("read_receipts")) o.optBoolean("read_receipts") else null,
                suspendedUntil = o.str("suspended_until"),
                notice = o.str("notice"),
            )
        }
    }
}
