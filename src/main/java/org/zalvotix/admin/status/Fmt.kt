package org.zalvotix.admin.status

import java.time.Instant

import kotlin.ranges.coerceAtLeast
import kotlin.text.padStart

/**
 * Pure formatting for the Status tab. No Android, no I/O, so it is unit-testable.
 * A missing optional datum yields null.
 */
object Fmt {
    /** Relative "time ago" for an ISO timestamp, or null if blank or unparseable. */
    fun isoAgo(iso: String?, now: Long): String? {
        // runCatching turns a parse exception into null, so a malformed timestamp yields no text
        // instead of throwing.
        val ms = iso?.takeIf { it.isNotBlank() }
            ?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() } ?: return null
        return ago(ms, now)
    }

    /** Render a Double with a fixed number of decimal places, locale-independent. */
    fun fixed(d: Double, places: Int): String {
        var f = 1; repeat(places) { f *= 10 }
        // Scaling, rounding and splitting with integer math keeps the decimal separator a dot
        // whatever the locale.
        val r = kotlin.math.round(d * f).toLong()
        if (places == 0) return r.toString()
        // padStart keeps the fraction's leading zeros: fixed(3.05, 2) gives r = 305, f = 100, so
        // "3" + "." + "05".
        val frac = (r % f).toString().padStart(places, '0')
        return "${r / f}.$frac"
    }

    /** KiB figure → binary units (MB = 2^20 bytes, GB = 1024 MB). */
    fun size(kb: Long): String {
        // 1_572_864 KiB is 1.5 GB, so it reads "1.5 GB". Below 1 GB, integer division gives whole
        // MB: 1536 KiB reads "1 MB".
        val gb = kb / 1024.0 / 1024.0   // KiB → GB (binary)
        return when {
            gb >= 1024 -> "${fixed(gb / 1024, 1)} TB"
            gb >= 10 -> "${fixed(gb, 0)} GB"
            gb >= 1 -> "${fixed(gb, 1)} GB"
            else -> "${kb / 1024} MB"
        }
    }

    /** Seconds → a compact duration like "8 hours" / "12 mins" / "3 days". Output is
     *  "{value} {unit}[s]". */
    fun span(sec: Long): String {
        // Negative input clamps to 0. Anything under a minute reads "0 mins".
        val s = sec.coerceAtLeast(0)
        fun u(v: Long, one: String, many: String) = "$v " + if (v == 1L) one else many
        return when {
            s >= 86400 -> u(s / 86400, "day", "days")
            s >= 3600 -> u(s / 3600, "hour", "hours")
            else -> u(s / 60, "min", "mins")
        }
    }

    /** Uptime uses the same compact-span wording as [span]. */
    fun uptime(sec: Long): String = span(sec)

    /** "just now" / "2 hours ago" / "1 day ago" for an epoch-ms instant vs [nowMs]. */
    fun ago(thenMs: Long, nowMs: Long): String {
        // A future thenMs (clock skew) clamps to 0 and reads "just now".
        val s = ((nowMs - thenMs) / 1000).coerceAtLeast(0)
        return when {
            s < 10 -> "just now"
            s < 60 -> "$s seconds ago"
            s < 7200 && s >= 3600 -> "1 hour ago"
            s < 3600 -> "${span(s)} ago"
            else -> "${span(s)} ago"
        }
    }

    /** "0.42 · 4 cores" load summary, or null when there is no 1-minute load. */
    fun load(st: ServerStatus): String? =
        st.load1?.let { "${fixed(it, 2)}" + (st.cpus?.let { " · $it core" + if (it == 1) "" else "s" } ?: "") }
}
