package org.zalvotix.admin.costs

/**
 * How the operator's own spend works out, kept apart from the screen and free of
 * Android types so the reasoning can be read, and tested, on its own.
 *
 * Nothing here adds up money in different currencies. [totals] groups by currency
 * — a euro and a dollar summed into one number is worse than two numbers, because
 * it reads as if it meant something. Same reason a line with no recurrence never
 * gets folded into a yearly figure: averaging a one-off spread over twelve months
 * invents a cost.
 */
object Costs {

    /** When a reminder fires, measured in days before the renewal. */
    val THRESHOLDS = listOf(30, 14, 7, 1)

    /**
     * Layer the operator's own records onto what was found on the machine.
     *
     * Detection supplies lines the operator never had to write down; an entry for the
     * same key corrects the price or date it could not get right on its own. An entry
     * with no match is still a cost they pay, so it appears too.
     */
    fun merge(found: List<CostLine>, entries: List<CostEntry>, daysUntil: (String) -> Int?): List<CostLine> {
        // If two entries share a key, associateBy keeps the last one, so only that entry overrides
        // a detected line.
        val byKey = entries.associateBy { it.key }

        val merged = found.map { line ->
            val over = byKey[line.key] ?: return@map line
            // Note always comes from the entry; period and currency do when the entry sets a price.
            // Label, amount, renewal date, auto-renew and server fall back to the detected values.
            CostLine(
                key = line.key,
                label = over.label.ifBlank { line.label },
                kind = line.kind,
                amount = over.amount ?: line.amount,
                period = if (over.amount != null) over.period else line.period,
                currency = if (over.amount != null) over.currency else line.currency,
                renews = over.renews ?: line.renews,
                // Compute from the effective date, not the entry's: when an entry only
                // names the server it belongs to, the domain's own date still stands.
                daysLeft = (over.renews ?: line.renews)?.let(daysUntil),
                autoRenew = over.autoRenew ?: line.autoRenew,
                detected = true,
                serverId = over.serverId ?: line.serverId,
                note = over.note,
                // Where it came from survives the operator adding the price: the source
                // is about provenance, the entry is about the number.
                source = line.source,
            )
        }

        // Entries whose key matches no detected line become hand-entered lines, with their kind
        // and label derived from the key.
        val manual = entries.filter { e -> found.none { it.key == e.key } }.map { e ->
            CostLine(
                key = e.key,
                label = e.label.ifBlank { nameFor(e.key, e.kind) },
                kind = kindOf(e.key, e.kind),
                amount = e.amount,
                currency = e.currency,
                period = e.period,
                renews = e.renews,
                daysLeft = e.renews?.let(daysUntil),
                autoRenew = e.autoRenew,
                detected = false,
                note = e.note,
                serverId = e.serverId,
            )
        }

        // Soonest first; anything undated sinks, since there is nothing to warn on it
        // and burying it in the middle would suggest there is.
        return (merged + manual).sortedWith(
            compareBy<CostLine>({ it.daysLeft ?: Int.MAX_VALUE }, { it.label.lowercase() }),
        )
    }

    /**
     * The key prefix outranks the stored kind: a key starting with domain: is a domain whatever
     * kind the entry carries.
     */
    fun kindOf(key: String, kind: String): String = when {
        key.startsWith("server:") -> "server"
        key.startsWith("domain:") -> "domain"
        else -> kind
    }

    fun nameFor(key: String, kind: String): String = when (kindOf(key, kind)) {
        "server" -> "Server rental"
        "domain" -> key.removePrefix("domain:").ifBlank { "Domain" }
        "vpn" -> "VPN"
        "storage" -> "Backup space"
        else -> "Other cost"
    }

    /** A renewal date read as the day and month they mean, and a year only when it is
     *  not this one. Anything that is not a plain YYYY-MM-DD comes back unchanged. */
    fun plainDate(iso: String, yearNow: Int): String {
        // Only the month is range-checked, because it indexes the name list. The day prints as
        // parsed, so 07 becomes 7.
        val parts = iso.trim().split("-")
        if (parts.size != 3) return iso
        val y = parts[0].toIntOrNull() ?: return iso
        val m = parts[1].toIntOrNull()?.takeIf { it in 1..12 } ?: return iso
        val d = parts[2].toIntOrNull() ?: return iso
        val month = listOf(
            "Jan", "Feb", "Mar", "Apr", "May", "Jun",
            "Jul", "Aug", "Sep", "Oct", "Nov", "Dec",
        )[m - 1]
        return buildString {
            append(d); append(' '); append(month)
            if (y != yearNow) { append(' '); append(y) }
        }
    }

    /** The year (UTC) a moment in epoch milliseconds falls in, worked out with
     *  civil-calendar arithmetic rather than a date library. */
    fun yearOf(ms: Long): Int {
        // Adding 719_468 puts day 0 on 1 March of year 0, so each counted year ends with February
        // and its leap day. floorDiv keeps instants before 1970 in the right day.
        val days = Math.floorDiv(ms, 86_400_000L) + 719_468
        val era = Math.floorDiv(days, 146_097L)
        val doe = days - era * 146_097
        val yoe = (doe - doe / 1460 + doe / 36_524 - doe / 146_096) / 365
        val doy = doe - (365 * yoe + yoe / 4 - yoe / 100)
        val mp = (5 * doy + 2) / 153
        val m = if (mp < 10) mp + 3 else mp - 9
        // January and February belong to the year after the March-based one. For ms = 0 this gives
        // era 4, yoe 369 and m 1, so 1600 + 369 + 1 = 1970.
        return (yoe + era * 400 + if (m <= 2) 1 else 0).toInt()
    }

    /** What it costs, grouped per currency and left there. [CostLine.monthly] and
     *  [CostLine.yearly] are only ever a conversion of a price that exists — a one-off
     *  contributes nothing rather than a guessed slice of a year. */
    fun totals(lines: List<CostLine>): Map<String, Pair<Double, Double>> =
        lines.filter { it.amount != null && it.period != "once" }
            .groupBy { it.currency }
            .mapValues { (_, xs) ->
                xs.sumOf { it.monthly ?: 0.0 } to xs.sumOf { it.yearly ?: 0.0 }
            }

    /** How many lines the total leaves out because they have no price — said plainly,
     *  because a total that silently ignores half the running costs is a lie. */
    fun unpriced(lines: List<CostLine>): Int = lines.count { it.amount == null }

    /** The renewals worth a notification right now, each at the most specific window it
     *  has reached and not yet been shown.
     *
     *  [shown] holds ids in `key#threshold` form, so a renewal first seen at one day out
     *  still gets that notice without replaying an earlier window already shown. A
     *  renewal with no date owes nothing; one already past is reported at threshold -1. */
    fun due(lines: List<CostLine>, shown: Set<String>): List<Reminder> =
        lines.mapNotNull { line ->
            val days = line.daysLeft ?: return@mapNotNull null
            if (days > THRESHOLDS.first()) return@mapNotNull null
            // This picks the smallest threshold at or above the days left, so 10 days maps to 14
            // and 0 days maps to 1. Once a renewal is past due, every line shares -1.
            val bucket = if (days < 0) -1 else THRESHOLDS.filter { it >= days }.minOrNull() ?: return@mapNotNull null
            val r = Reminder(line.key, line.label, days, bucket, line.autoRenew, line.renews, line.serverId)
            // Only the current bucket is checked against shown, so a line first seen at 5 days
            // gets the 7-day notice alone.
            r.takeUnless { it.id in shown }
        }

    /** Render from whole cents rather than Double.toString(), which can show binary
     *  rounding noise such as "88.400000000000006" for a price entered as 88.40. */
    fun money(v: Double, currency: String): String {
        val sym = when (currency) {
            "EUR" -> "€"
            "USD" -> "$"
            "GBP" -> "£"
            else -> "$currency "
        }
        // Rounding to whole cents absorbs binary error in v * 100, and the padding makes 5.0 print
        // as 5.00.
        val cents = kotlin.math.round(v * 100).toLong()
        return "$sym${cents / 100}.${(cents % 100).toString().padStart(2, '0')}"
    }
}
