package com.obrinex.app

/**
 * Private, so it is usable only inside this file.
 */
private data class Member(
    val id: Long, val email: String, val name: String,
    val owner: Boolean, val status: String, val lastLogin: String, val me: Boolean,
)
