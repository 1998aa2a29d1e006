package com.obrinex.app

/** Der eigene Account. */
data class VcMe(
    val vclientId: Long,
    val fullName: String,
    val personal: VcProfile?,
) {
    /** Bereit, sobald das Personal-Profil einen Handle hat. */
    val personalReady: Boolean get() = personal?.handle != null
}
