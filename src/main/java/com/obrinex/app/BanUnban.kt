package com.obrinex.app

import androidx.compose.runtime.MutableState
import org.json.JSONObject

// Unbans an IP. On success the IP (without its IPv4-mapped "::ffff:" prefix)
// is also dropped from Live.banned and the list is reloaded.
internal suspend fun banUnban(row: BanRow, reload: MutableState<Int>) {
    val r = VcApi.lc("ban_unban", JSONObject().put("id", row.id))
    if (r.ok) {
        // The "::ffff:" prefix is stripped before removal; removing an absent entry changes
        // nothing.
        Live.banned.remove(row.ip.removePrefix("::ffff:"))
        Live.showNotice("IP " + row.ip + " unbanned.")
        // Bumping the counter is what makes the list reload.
        reload.value++
    } else Live.showNotice(r.error)
}
