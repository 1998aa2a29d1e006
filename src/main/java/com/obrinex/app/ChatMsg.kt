package com.obrinex.app

import org.json.JSONObject

/** One chat bubble, including image/file attachments.
 *  [clientId]/[localPath]/[failed] are not read from the server payload and default to empty/false. */
data class ChatMsg(
    val id: Long?,
    val replier: String,
    val text: String,
    val msgType: String,
    val pathUrl: String?,
    val ocrText: String?,
    val createdAt: String?,
    val fileSize: Long?,
    val fileUrl: String?,
    val expired: Boolean,
    val clientId: String? = null,
    val localPath: String? = null,
    val failed: Boolean      = false,
) {
    companion object {
        /** Parses one message object into a bubble. [textKey] names the field holding the message body. */
        fun from(o: JSONObject, textKey: String = "message"): ChatMsg {
            // Size is kept only when the key holds a non-null value, so a missing or JSON null
            // size stays null instead of reading as 0.
            val fileObj = o.optJSONObject("file")
            // An empty msg_type falls back to "text" just like a missing one, and without a file
            // object expired is false.
            return ChatMsg(
                id       = o.optLongOrNull("id"),
                replier  = o.optString("replier", "human"),
                text     = o.optString(textKey, ""),
                msgType  = o.optString("msg_type", "text").ifEmpty { "text" },
                pathUrl  = o.str("path_url"),
                ocrText  = o.str("ocr_text"),
                createdAt = o.str("created_at"),
                fileSize = if (fileObj != null && fileObj.has("size") && !fileObj.isNull("size")) fileObj.optLong("size") else null,
                fileUrl  = fileObj?.str("url"),
                expired  = fileObj?.optBoolean("expired", false) ?: false,
            )
        }
    }
}
