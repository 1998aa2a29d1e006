/*
 * Turns messages and profiles into display strings for the chat screens. File and call messages
 * keep a JSON payload in text, which fileInfo and callLineText parse. Bad input never throws: it
 * gives null, an empty string or "Call failed".
 */
package com.obrinex.app

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

import org.json.JSONObject

/**
 * Returns null for non-file messages or text that isn't a JSON object. Missing keys default to the
 * name "file", size 0 and a generic binary type.
 */
fun fileInfo(m: VcMessage?): VcFileInfo? {
    if (m == null || m.kind != "file") return null
    return try {
        val o = JSONObject(m.text ?: "")
        VcFileInfo(o.optString("name", "file"), o.optLong("size", 0), o.optString("mime", "application/octet-stream"))
    } catch (e: Exception) { null }
}

// Human-readable byte size.
fun fileSizeText(bytes: Long): String = when {
    // Sizes from a mebibyte up show one decimal, so 1572864 gives 1.5 MB. The KB branch divides as
    // integers, so 1536 shows 1 KB.
    bytes >= 1024 * 1024 -> String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024.0))
    bytes >= 1024 -> "${bytes / 1024} KB"
    else -> "$bytes B"
}

// A human explanation of an account lock.
fun lockText(p: VcProfile?): String {
    if (p == null) return ""
    return when (p.status) {
        "SUSPENDED" -> p.suspendedUntil?.let { "Suspended until ${clockTime(it)}" } ?: "Suspended"
        "BANNED" -> "Banned by the Obrinex team"
        else -> ""
    }
}

// Clock time if today, weekday and clock within the last week, else short date (also for a
// later day, such as the end of a ban).
fun clockTime(iso: String?): String {
    if (iso == null) return ""
    return try {
        val d = Instant.parse(iso).atZone(ZoneId.systemDefault())
        val today = Instant.now().atZone(ZoneId.systemDefault())
        when {
            d.toLocalDate() == today.toLocalDate() -> d.format(DateTimeFormatter.ofPattern("HH:mm"))
            // Covers the five days before today. If today is Friday, Sunday through Thursday show
            // a weekday, and the Saturday six days back falls through to a date.
            d.toLocalDate().isBefore(today.toLocalDate()) && d.toLocalDate().isAfter(today.toLocalDate().minusDays(6)) -> d.format(DateTimeFormatter.ofPattern("EEE HH:mm"))
            else -> d.format(DateTimeFormatter.ofPattern("d MMM"))
        }
    } catch (e: Exception) { "" }
}

fun presenceText(p: VcProfile?): String {
    if (p == null) return ""
    if (p.online == true) return "online"
    val ls = p.lastSeenAt ?: return ""
    val r = relTime(ls)
    return if (r == "now") "last seen just now" else "last seen $r ago"
}

// Whether a call line in the chat was a video call.
fun isVideoCallLine(m: VcMessage): Boolean =
    m.kind == "call" && (m.text?.contains("\"media\":\"video\"") == true)
fun durationText(sec: Int): String {
    // Negative input counts as zero, and hours appear only from 3600 seconds up. For example, 3725
    // gives 1:02:05 and 65 gives 1:05.
    val s = sec.coerceAtLeast(0); val h = s / 3600; val mi = (s % 3600) / 60; val se = s % 60
    return if (h > 0) "%d:%02d:%02d".format(h, mi, se) else "%d:%02d".format(mi, se)
}
fun callLineText(m: VcMessage, mine: Boolean): String {
    val j = try { JSONObject(m.text ?: "") } catch (e: Exception) { JSONObject() }
    val dur = j.optInt("duration", 0)
    val kind = if (j.optString("media") == "video") "video call" else "voice call"
    // mine picks the caller's wording or the other side's. An unknown or missing outcome,
    // including unparseable text, reads "Call failed".
    return when (j.optString("call")) {
        "done" -> "${if (mine) "Outgoing" else "Incoming"} $kind · ${durationText(dur)}"
        "missed" -> if (mine) "No answer" else "Missed $kind"
        "busy" -> if (mine) "Busy — the call did not go through" else "Missed $kind"
        "declined" -> if (mine) "Call declined" else "You declined a call"
        else -> "Call failed"
    }
}
