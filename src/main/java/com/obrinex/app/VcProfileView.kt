package com.obrinex.app

/**
 * A profile together with its relation to the current user.
 */
data class VcProfileView(
    val profile: VcProfile,
    val relation: VcRelation,
)
