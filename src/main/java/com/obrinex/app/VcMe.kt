package com.obrinex.app

/** The signed-in account. */
data class VcMe(
    val vclientId: Long,
    val fullName: String,
    val personal: VcProfile?,
) {
    /** Ready once the personal profile has a handle. */
    val personalReady: Boolean get() = personal?.handle != null
}
