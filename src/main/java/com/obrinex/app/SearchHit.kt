package com.obrinex.app

import org.json.JSONObject

/** A chat-history search hit. */
public data class SearchHit(
    val item: HistoryItem,
    val open: Boolean,      // status == "open"
    val match: String?,
) {
    public companion object {
        public fun from(o: JSONObject): SearchHit {
            val it = HistoryItem.from(o)
            // Any status except exactly "open", including a missing one, gives open = false.
            return SearchHit(item = it, open = o.optString("status") == "open", match = o.str("match"))
        }
    }
}
