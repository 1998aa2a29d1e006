package com.obrinex.app

import org.json.JSONArray
import org.json.JSONObject

/** Calls [f] for each JSONObject element of the array, skipping elements that aren't objects. */
inline fun JSONArray.forEachObj(f: (JSONObject) -> Unit) {
    // Null and non-object elements are skipped silently.
    for (i in 0 until length()) optJSONObject(i)?.let(f)
}
