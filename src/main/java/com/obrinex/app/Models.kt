package com.obrinex.app

import org.json.JSONObject
import java.time.Duration
import java.time.Instant

/**
 * Any other type, including null, shows the raw text.
 */
fun previewOf(msgType: String?, text: String): String = when (msgType) {
    "file" -> "📎 $text"; "image" -> "📷 Photo"; else -> text
}

/** Read a JSON string field, treating missing/null/empty as absent. */
fun JSONObject.str(key: String): String? =
    if (!has(key) || isNull(key)) null else optString(key).ifEmpty { null }

/**
 * optLong would give 0 for a JSON null, so a null value is returned as null instead.
 */
fun JSONObject.optLongOrNull(key: String): Long? =
    if (!has(key) || isNull(key)) null else optLong(key)

/** Strip a v4-mapped IPv6 prefix (`::ffff:203.0.113.5` → `203.0.113.5`). */
fun cleanIp(ip: String?): String = ip?.removePrefix("::ffff:") ?: "Unknown IP"

/** Open-room header label: name ?? email ?? userid ?? "Visitor <ip>". */
fun visitorLabel(name: String?, email: String?, userid: String?, ip: String?): String =
    name ?: email ?: userid ?: "Visitor ${cleanIp(ip)}"

/** Label for a conversation's latest replier. */
fun replierLabel(replier: String?): String = when (replier) {
    "ai" -> "AI"; "agent" -> "Agent"; "human" -> "Visitor"; else -> ""
}

/** Compact relative time (m / h / d) from an ISO-8601 instant. */
fun relTime(iso: String?): String {
    if (iso == null) return ""
    // Unparseable input yields an empty string instead of throwing.
    val t = try { Instant.parse(iso) } catch (e: Exception) { return "" }
    // Integer division truncates, e.g. 5400 s gives "1h". A future instant gives negative seconds
    // and shows "now".
    val s = Duration.between(t, Instant.now()).seconds
    return when {
        s < 60 -> "now"
        s < 3600 -> "${s / 60}m"
        s < 86400 -> "${s / 3600}h"
        else -> "${s / 86400}d"
    }
}

/** Whole minutes since an ISO-8601 instant; null or unparseable input gives Long.MAX_VALUE. */
fun minutesSince(iso: String?): Long {
    val t = try { Instant.parse(iso ?: return Long.MAX_VALUE) } catch (e: Exception) { return Long.MAX_VALUE }
    return Duration.between(t, Instant.now()).toMinutes()
}

fun isoNow(): String = Instant.now().toString()
