/*
 * Builds a search hit from one JSON result: HistoryItem.from parses the item, and open is true
 * only when status is exactly "open".
 */
package com.obrinex.app

import org.json.JSONObject

/** A chat-history search hit. */
data class SearchHit(
    val item: HistoryItem,
    val open: Boolean,      // status == "open"
    val match: String?,
) {
    companion object {
        fun from(o: JSONObject): SearchHit {
            val item = HistoryItem.from(o)
            return SearchHit(item = item, open = o.optString("status") == "open", match = o.str("match"))
        }
    }
}
