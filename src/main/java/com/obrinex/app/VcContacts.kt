/*
 * Builds a contacts snapshot from one JSON object: accepted contacts, incoming and outgoing
 * requests, blocked profiles, and a map of saved nickname and phone keyed by contact id. from
 * reads the "contacts" array twice, once for the saved map and once through fromProfiles. An
 * absent array gives an empty list, and array entries that are not JSON objects are skipped.
 */
package com.obrinex.app

import org.json.JSONArray
import org.json.JSONObject

data class VcContacts(
    val contacts: List<VcProfile> = emptyList(),
    val requestsIn: List<VcRequest> = emptyList(),
    val requestsOut: List<VcRequest> = emptyList(),
    val blocked: List<VcProfile> = emptyList(),
    val saved: Map<Long, VcSaved> = emptyMap(),
) {
    companion object {
        fun from(o: JSONObject): VcContacts {
            val saved = HashMap<Long, VcSaved>()
            o.optJSONArray("contacts")?.let { arr ->
                for (i in 0 until arr.length()) {
                    val item = arr.optJSONObject(i) ?: continue
                    val s = VcSaved(item.optString("nickname", ""), item.optString("phone", ""))
                    // An entry is kept only when isEmpty is false; a missing id reads as 0, and a
                    // repeated id keeps the last entry seen.
                    if (!s.isEmpty) saved[item.optLong("id")] = s
                }
            }
            return VcContacts(
                contacts = fromProfiles(o, "contacts"),
                requestsIn = fromRequests(o, "requests_in"),
                requestsOut = fromRequests(o, "requests_out"),
                blocked = fromProfiles(o, "blocked"),
                saved = saved,
            )
        }

        private fun fromProfiles(o: JSONObject, key: String): List<VcProfile> {
            val out = ArrayList<VcProfile>()
            val arr: JSONArray = o.optJSONArray(key) ?: return out
            for (i in 0 until arr.length()) {
                val item = arr.optJSONObject(i) ?: continue
                VcProfile.from(item)?.let { out.add(it) }
            }
            return out
        }

        private fun fromRequests(o: JSONObject, key: String): List<VcRequest> {
            val out = ArrayList<VcRequest>()
            val arr: JSONArray = o.optJSONArray(key) ?: return out
            for (i in 0 until arr.length()) {
                val item = arr.optJSONObject(i) ?: continue
                // A request is dropped when VcProfile.from gives null for its nested "profile"
                // object.
                val p = VcProfile.from(item.optJSONObject("profile")) ?: continue
                out.add(VcRequest(p, item.optString("note", ""), item.str("created_at")))
            }
            return out
        }
    }
}
