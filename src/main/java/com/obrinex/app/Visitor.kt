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
     * A getter in the class body is recomputed on every read and is not part of equals, hashCode,
     * copy or toString.
     */
    val label: String get() = visitorLabel(visitorName, visitorEmail, visitorUserid, ip)

    companion object {
        fun from(o: JSONObject) = Visitor(
            sid = o.optString("sid"),
            ip = str(o, "ip_address"),
            country = str(o, "country"),
            pageUrl = str(o, "page_url"),
            pageTitle = str(o, "page_title"),
            source = str(o, "source"),
            visitorName = str(o, "visitor_name"),
            visitorEmail = str(o, "visitor_email"),
            visitorUserid = str(o, "visitor_userid"),
            visitorPhone = str(o, "visitor_phone"),
            browser = str(o, "browser"),
            device = str(o, "device"),
            connectedAt = str(o, "connected_at"),
        )
    }
}
