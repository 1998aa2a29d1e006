package com.obrinex.app

import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject

/** Calls of the signed-in agent over HTTP: the live-chat settings API and the call alert. */
object VcApi {
    /** One live-chat settings [action] ("team_add", "ai_settings_save", …) with its [body]. */
    suspend fun lc(action: String, body: JSONObject): ApiResult {
        val s = Live.session ?: return ApiResult(false, null, "Please sign in again.")
        return Api.call("/api/lc.php", JSONObject().put("action", action).put("site_key", s.siteKey).put("data", body), s.token)
    }

    /** Tells the caller that this phone is ringing, while no socket may be up. */
    fun callAlertNow(callId: String) {
        val s = Live.session ?: return
        Api.http.newCall(Api.request("/api/call_alert.php", JSONObject().put("call_id", callId), s.token))
            .enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {}
                override fun onResponse(call: Call, response: Response) { response.close() }
            })
    }
}
