package com.obrinex.app

/**
 * A nickname and phone number saved for a person.
 */
data class VcSaved(val nickname: String, val phone: String) {
    /**
     * Both fields must be blank; whitespace-only values count as empty.
     */
    val isEmpty: Boolean get() = nickname.isBlank() && phone.isBlank()
}
