package com.obrinex.app

/** A contact request, as the recipient sees it. */
data class VcRequest(
    val profile: VcProfile,
    val note: String,
    val createdAt: String?,
)
