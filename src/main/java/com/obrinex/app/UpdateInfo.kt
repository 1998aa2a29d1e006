package com.obrinex.app

import org.json.JSONObject

/** The newest build as the server describes it (version check, `app_update_required`, login). */
data class UpdateInfo(val latestCode: Long, val latestName: String, val note: String, val url: String) {
    companion object {
        fun from(o: JSONObject) = UpdateInfo(
            o.optLong("latest_code"), o.optString("latest_name"), o.optString("note"), o.optString("url"),
        )
    }
}
