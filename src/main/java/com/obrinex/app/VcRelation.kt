package com.obrinex.app

/** How the other person relates to the current user. */
data class VcRelation(
    val contact: String,
    val blockedByMe: Boolean,
    val conversationId: Long?,
    val isMe: Boolean,
    /** Saved nickname and phone; empty when nothing is saved. */
    val saved: VcSaved = VcSaved("", ""),
)
