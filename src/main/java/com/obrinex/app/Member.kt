package com.obrinex.app

/**
 * One agent of the site, as the TEAMS page lists it.
 */
internal data class Member(
    val id: Long, val email: String, val name: String,
    val owner: Boolean, val status: String, val lastLogin: String, val me: Boolean,
)
