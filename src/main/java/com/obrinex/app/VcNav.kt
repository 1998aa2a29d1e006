/*
 * Lists the app's navigation destinations; only Profile carries data, a Long id.
 */
package com.obrinex.app

sealed class VcNav {
    object Chat : VcNav()
    object SetupHandle : VcNav()
    object Search : VcNav()
    object MyProfile : VcNav()
    // My personal QR card.
    object MyQr : VcNav()
    data class Profile(val id: Long) : VcNav()
}
