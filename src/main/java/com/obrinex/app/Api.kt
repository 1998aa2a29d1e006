package com.obrinex.app

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

/** Reply of a JSON call: [ok] with the server's [json], or an [error] to show. */
class ApiResult(val ok: Boolean, val json: JSONObject?, val error: String)

/** The account API over HTTP, and the one client shared by every request and socket. */
object Api {
    /** Server address; the `obrinex.server` system property points a run or a test elsewhere. */
    val base: String get() = (System.getProperty("obrinex.server") ?: "https://app.chatapp.example").trimEnd('/')

    /** Pings keep the long-lived socket alive through idle NATs. */
    val http: OkHttpClient = OkHttpClient.Builder().pingInterval(30, TimeUnit.SECONDS).build()

    sealed class LoginResult {
        data class Ok(val session: Session) : LoginResult()
        /** [code] is "inactive" or "update_required" (then [extra] describes the update), else "". */
        data class Fail(val message: String?, val code: String, val extra: JSONObject?) : LoginResult()
    }

    suspend fun login(identifier: String, password: String, device: String, appVersion: String,
                      appCode: Long, resend: Boolean): LoginResult {
        val r = call("/api/login.php", JSONObject().put("identifier", identifier).put("password", password)
            .put("device", device).put("app_version", appVersion).put("app_code", appCode).put("resend", resend))
        val s = r.json?.optJSONObject("session")
        if (r.ok && s != null) return try { LoginResult.Ok(Session.fromJson(s)) } catch (_: Exception) {
            LoginResult.Fail("The server sent an unreadable reply.", "", null)
        }
        return LoginResult.Fail(r.error, r.json?.optString("code").orEmpty(), r.json?.optJSONObject("update"))
    }

    /** Creates an inactive account; the reply's `message` says where the confirmation link went. */
    suspend fun register(name: String, email: String, password: String): ApiResult =
        call("/api/register.php", JSONObject().put("full_name", name).put("email", email).put("password", password))

    /** Revokes [token] on the server, without waiting for the reply. */
    fun logout(token: String) {
        http.newCall(request("/api/logout.php", JSONObject(), token)).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {}
            override fun onResponse(call: Call, response: Response) { response.close() }
        })
    }

    fun request(path: String, body: JSONObject, token: String? = null): Request = Request.Builder()
        .url(base + path)
        .apply { if (token != null) header("Authorization", "Bearer $token") }
        .post(body.toString().toRequestBody("application/json".toMediaType()))
        .build()

    /** POSTs [body] as JSON and reads the JSON reply, off the main thread. */
    suspend fun call(path: String, body: JSONObject, token: String? = null): ApiResult = withContext(Dispatchers.IO) {
        try {
            http.newCall(request(path, body, token)).execute().use { resp ->
                val j = JSONObject(resp.body?.string() ?: "")
                val ok = resp.isSuccessful && j.optBoolean("ok")
                ApiResult(ok, j, if (ok) "" else j.str("error") ?: j.str("message") ?: "Something went wrong.")
            }
        } catch (_: Exception) {
            ApiResult(false, null, "Can't reach Obrinex. Please check your internet connection.")
        }
    }
}
