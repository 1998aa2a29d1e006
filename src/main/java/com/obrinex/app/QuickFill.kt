package com.obrinex.app

// Fills visitor placeholders in a reply; a blank or missing name becomes "there".
class QuickFill(val name: String?, val email: String? = null, val phone: String? = null, val userid: String? = null) {
    /**
     * Missing email, user id or phone become empty. Unlisted placeholders stay as written.
     */
    fun apply(body: String): String = body
        .replace("{visitor_name}", name?.takeIf { it.isNotBlank() } ?: "there")
        .replace("{visitor_email}", email.orEmpty())
        .replace("{visitor_userid}", userid.orEmpty())
        .replace("{visitor_phone}", phone.orEmpty())
}
