/*
 * Holds one visitor session parsed from a JSON object, plus a display label derived from its
 * identity fields.
 */
package com.obrinex.app

import org.json.JSONObject

data class Visitor(
    val sid: String,
    val ip: String?,
    val country: String?,
    val pageUrl: String?,
    val pageTitle: String?,
    val source: String?,
    val visitorName: String?,
    val visitorEmail: String?,
    val visitorUserid: String?,
    val visitorPhone: String?,
    val browser: String?,
    val device: String?,
    val connectedAt: String?,
) {
    /**
     * This is computed on each read and declared outside the constructor, so it takes no part in
     * equals, hashCode or copy.
     */
    val label: String get() = visitorLabel(visitorName, visitorEmail, visitorUserid, ip)

    companion object {
        // sid uses optString, which never returns null, so it stays non-null when the key is
        // absent. The other keys go through str and may be null.
        fun from(o: JSONObject) = Visitor(
            sid = o.optString("sid"),
            ip = o.str("ip_address"),
            country = o.str("country"),
            pageUrl = o.str("page_url"),
            pageTitle = o.str("page_title"),
            source = o.str("source"),
            visitorName = o.str("visitor_name"),
            visitorEmail = o.str("visitor_email"),
            visitorUserid = o.str("visitor_userid"),
            visitorPhone = o.str("visitor_phone"),
            browser = o.str("browser"),
            device = o.str("device"),
            connectedAt = o.str("connected_at"),
        )
    }
}
