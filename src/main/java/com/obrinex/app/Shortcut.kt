/*
 * Holds one shortcut as an immutable value of id, n and text.
 */
package com.obrinex.app

/**
 * Being a data class, two shortcuts are equal only when all three fields match.
 */
data class Shortcut(val id: Long, val n: Int, val text: String)
