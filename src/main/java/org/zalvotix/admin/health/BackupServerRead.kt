/*
 * Splits the backup tool's combined output into sections headed by "@@" lines, then parses the
 * JSON sections into a BsDoc holding sources, alerts, devices, people, keyring, notices and
 * version figures. Drill state from the "drills" section takes precedence over each source's own
 * restore_test. No document is built unless a "sources" section carries a "librebackup.sources/"
 * schema. The remaining functions turn BsSource and BsDrill fields into short display strings and
 * a Light level.
 */
package org.zalvotix.admin.health

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull
import org.zalvotix.admin.app.StandbyRead
import org.zalvotix.admin.model.plural
import org.zalvotix.admin.oneapp.NoticeItem
import org.zalvotix.admin.status.Fmt

/** Reads and parses the LibreBackup's sectioned output into a [BsDoc],
 *  and formats its figures for display. */
object BackupServerRead {

    /** The instance's joined output back into its named sections. */
    fun sections(out: String): Map<String, String> {
        // The LinkedHashMap keeps sections in order of appearance; a repeated header replaces the
        // earlier builder, so the last section of that name wins.
        val m = LinkedHashMap<String, StringBuilder>()
        // Lines before the first header have no builder and are dropped; for example "@@ a\nx\n@@
        // b" gives {a = "x\n", b = ""}.
        var cur: StringBuilder? = null
        out.lineSequence().forEach { line ->
            if (line.startsWith("@@")) {
                val sb = StringBuilder()
                m[line.substring(2).trim()] = sb
                cur = sb
            } else cur?.append(line)?.append('\n')
        }
        return m.mapValues { it.value.toString() }
    }

    /**
     * Only JSON string primitives count here, so a number or JsonNull yields null.
     */
    private val JsonElement?.str get() = (this as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull
    /**
     * Unlike str, the numeric and boolean readers below don't check isString, so a quoted "42" or
     * "true" also parses.
     */
    private val JsonElement?.lng get() = (this as? JsonPrimitive)?.longOrNull
    private val JsonElement?.dbl get() = (this as? JsonPrimitive)?.doubleOrNull
    private val JsonElement?.boo get() = (this as? JsonPrimitive)?.booleanOrNull
    private val JsonElement?.obj get() = this as? JsonObject
    /**
     * Non-object elements are skipped and a missing or non-array value gives an empty list, so
     * callers can map without null checks.
     */
    private val JsonElement?.arr get() = (this as? JsonArray)?.mapNotNull { it as? JsonObject } ?: emptyList()

    private fun alerts(src: JsonObject?): List<BsAlert> =
        (src?.get("alerts")).arr.map {
            BsAlert(it["source"].str ?: "", it["kind"].str ?: "", Iso.parse(it["at"].str), it["text"].str ?: "")
        }

    /**
     * A drill without a result counts as "failed", and missing counts default to 0.
     */
    private fun drill(x: JsonObject?): BsDrill? = x?.let {
        BsDrill(
            Iso.parse(it["at"].str),
            it["result"].str ?: "failed",
            it["snapshots"].lng?.toInt() ?: 0,
            it["tested"].lng?.toInt() ?: 0,
            it["files"].lng ?: 0,
            it["bytes"].lng ?: 0,
            it["seconds"].lng?.toInt() ?: 0,
            it["error"].str,
        )
    }

    fun doc(out: String, now: Long): BsDoc? {
        val S = sections(out)
        // Both a missing sources section and JSON that doesn't parse end the whole read with null.
        val src = LpCli.json(S["sources"] ?: "") ?: return null
        if (!LpCli.schemaOf(src).startsWith("librebackup.sources/")) return null

        val restores = LpCli.json(S["drills"] ?: "")?.get("sources").arr
        // Keyed by the nullable name, so unnamed entries share the null key and later duplicates
        // overwrite earlier ones.
        val drillBy = restores.associateBy { it["name"].str }
        val allAlerts = alerts(LpCli.json(S["alerts"] ?: ""))
        val ver = LpCli.json(S["version"] ?: "")

        // Sources without a string name are dropped entirely.
        val servers = src["sources"].arr.mapNotNull { x ->
            val name = x["name"].str ?: return@mapNotNull null
            val q = x["quota"].obj
            val sch = x["schedule"].obj
            val rt = x["restore_test"].obj
            val dr = drillBy[name]
            BsSource(
                name,
                x["state"].str ?: "UNKNOWN",
                x["ok"].boo ?: false,
                Iso.parse(x["last_backup"].str),
                x["age_hours"].dbl,
                x["size_bytes"].lng,
                q?.let {
                    // A quota with no state counts as "ok" and as not held.
                    BsQuota(it["limit_bytes"].lng, it["used_bytes"].lng, it["state"].str ?: "ok", it["held"].boo ?: false)
                },
                sch?.get("enabled").boo ?: true,
                sch?.get("time").str,
                Iso.parse(sch?.get("next").str),
                x["paused"].boo ?: false,
                x["running"].boo ?: false,
                x["queued"].boo ?: false,
                drill((dr?.get("last").obj) ?: rt?.get("last").obj),
                dr?.get("running").boo ?: rt?.get("running").boo ?: false,
                dr?.get("requested").boo ?: rt?.get("requested").boo ?: false,
                x["address"].str,
                x["zalvotix_version"].str,
                x["note"].str,
                x["pending_approval"].boo ?: false,
                x["alerts"].arr.map {
                    BsAlert(name, it["kind"].str ?: "", Iso.parse(it["at"].str), it["text"].str ?: "")
                },
                x["server_id"].str ?: x["install_id"].str,
                x["retired"].obj?.get("moved_to").str?.takeIf { it.isNotBlank() },
            )
        }
        // A wrong or missing schema leaves dj null, which gives an empty device list.
        val dj = LpCli.json(S["devices"] ?: "")?.takeIf { LpCli.schemaOf(it).startsWith("librebackup.app-devices/") }
        val devicesList = dj?.get("devices").arr.mapNotNull { d ->
            val id = d["id"].str ?: return@mapNotNull null
            BsDevice(
                id,
                d["name"].str,
                d["ssh_fp"].str,
                d["unlockKey"].boo,
                d["platform"].str?.takeIf { it.isNotBlank() },
                d["person"].obj?.get("id").str?.takeIf { it.isNotBlank() } ?: "owner",
            )
        }
        // An absent unlockKey counts as false; for a duplicate id the last device wins.
        val devices = devicesList.associate { it.id to (it.unlockKey == true) }

        // The version section's figure wins over the one in sources.
        val installedVersion = ver?.get("installed").str ?: src["version"].str
        val updateAvailable = ver?.get("update_available").boo ?: false
        val latestVersion = ver?.get("latest").str

        // the first non-empty line without a space, unquoted
        val endpoint = S["endpoint"]?.lineSequence()
            ?.map { it.trim().trim('"', '\'') }
            ?.firstOrNull { it.isNotEmpty() && ' ' !in it }

        val vaultcopy = S["vaultcopy"]?.let { StandbyRead.rows(it) }
        val vaultserver = S["vaultserver"]?.let { VaultServerInfo.parse(it) }

        // kept only when it is 16 lowercase hex digits
        val authKeyId: String? = S["id"]?.let { LpCli.json(it) }
            ?.let { it["id"].str }?.trim()?.lowercase()
            ?.takeIf { Regex("[0-9a-f]{16}").matches(it) }

        // Null when the section is missing or its schema differs, which stays distinct from an
        // empty list.
        val people: List<BsPerson>? = S["people"]?.let { LpCli.json(it) }
            ?.takeIf { LpCli.schemaOf(it).startsWith("librebackup.people/") }
            ?.let { pj ->
                pj["people"].arr.mapNotNull { p ->
                    val id = p["id"].str ?: return@mapNotNull null
                    // A missing name falls back to the id and a missing role to "admin".
                    BsPerson(id, p["name"].str ?: id, p["role"].str ?: "admin",
                             p["deviceCount"].lng?.toInt() ?: 0)
                }
            }
        // the keyring entry of `status`; an "at" of the text "null" counts as none
        val keyring: BsKeyring? = S["status"]?.let { LpCli.json(it) }?.let { sj ->
            (sj["keyring"] as? JsonObject)?.let { k ->
                val at = (k["at"] as? JsonPrimitive)?.contentOrNull?.takeIf { it != "null" }
                BsKeyring(k["kept"].boo ?: false, at)
            }
        }

        return BsDoc(installedVersion, updateAvailable, latestVersion, servers, allAlerts, now, devices, endpoint, devicesList, vaultcopy, vaultserver, authKeyId, people, keyring,
                     notices(S["notices"] ?: ""))
    }

    /** The instance's notifications: at most the first 100, each with a
     *  plain id and a non-empty title, their texts cleaned. Newest first. */
    fun notices(text: String): List<NoticeItem> {
        /** Control characters stripped, trimmed, and bounded to [max]. */
        fun clean(v: String?, max: Int) =
            (v ?: "").filter { it >= ' ' }.trim().take(max)

        // Text that doesn't parse gives no notices rather than an error.
        val j = LpCli.json(text) ?: return emptyList()
        // The cap of 100 applies before filtering, so invalid entries among the first 100 reduce
        // the result even if valid ones follow.
        return j["notifications"].arr.take(100).mapNotNull { m ->
            val id = m["id"].str ?: return@mapNotNull null
            if (!Regex("[A-Za-z0-9_.-]{1,64}").matches(id)) return@mapNotNull null
            // clean drops every character below a space, including tabs and newlines; a title left
            // empty discards the notice.
            val title = clean(m["title"].str, 160)
            if (title.isEmpty()) return@mapNotNull null
            // Sorting compares these strings as text, so a missing time ("") sorts last.
            val atIso = m["at"].str ?: ""
            val event = clean(m["event"].str, 24)
            NoticeItem(
                id = id,
                atIso = atIso,
                event = event,
                appName = "",
                high = m["level"].str == "high",
                title = title,
                body = clean(m["body"].str, 500),
                path = null,
                read = m["read"].boo ?: false,
            )
        }.sortedByDescending { it.atIso }
    }

    /** A mutating verb's JSON answer, or the reason it didn't happen. */
    fun action(exit: Int, out: String): String? {
        // Output that isn't JSON means success only when the exit code is 0.
        val o = LpCli.json(out) ?: return if (exit == 0) null else "The LibreBackup did not answer."
        val schema = LpCli.schemaOf(o)
        if (schema.startsWith("librebackup.error/")) return o["error"].obj?.get("message").str ?: "The LibreBackup refused."
        // Only an explicit ok of false is a refusal; a missing ok counts as success.
        if (o["ok"].boo == false) return o["message"].str ?: "The LibreBackup refused."
        return null
    }

    // ── formatters ──

    /** Decimal units: MB = 10⁶. */
    fun size(bytes: Long?): String {
        if (bytes == null) return "?"
        // Thresholds use decimal powers; TB and GB keep one decimal place, MB and KB none, and
        // anything below 1000, negatives included, prints in bytes.
        return when {
            bytes >= 1_000_000_000_000 -> "${Fmt.fixed(bytes / 1e12, 1)} TB"
            bytes >= 1_000_000_000 -> "${Fmt.fixed(bytes / 1e9, 1)} GB"
            bytes >= 1_000_000 -> "${Fmt.fixed(bytes / 1e6, 0)} MB"
            bytes >= 1_000 -> "${Fmt.fixed(bytes / 1e3, 0)} KB"
            else -> "$bytes B"
        }
    }

    fun age(s: BsSource, now: Long): String {
        // The timestamp is preferred over ageHours; a backup 90 minutes old gives h = 1.5 and
        // span(5400); a timestamp in the future gives a negative h and so "just now".
        val h = s.lastBackupMs?.let { (it - now) / 3_600_000.0 * -1 }
            ?: s.ageHours ?: return "No backup yet"
        return if (h < 1) "just now" else "${Fmt.span((h * 3600).toLong())} ago"
    }

    /** Used of limit, and whether the quota is held. */
    fun quota(s: BsSource): String {
        // Without a quota or a limit only the size is shown; a missing used figure falls back to
        // sizeBytes.
        val q = s.quota ?: return size(s.sizeBytes)
        val limit = q.limitBytes ?: return size(s.sizeBytes)
        val used = q.usedBytes ?: s.sizeBytes
        return "${size(used)} of ${size(limit)}${if (q.held) " · held" else ""}"
    }

    /**
     * Paused takes precedence over a disabled schedule.
     */
    fun schedule(s: BsSource): String =
        if (s.paused) "Paused"
        else if (!s.scheduleEnabled) "No schedule"
        else s.scheduleTime?.let { "Nightly at $it" } ?: "Scheduled"

    /** The drill's verdict in short. */
    fun drillShort(d: BsDrill?, now: Long): String {
        if (d == null) return "Not yet"
        // A drill without a time counts as today.
        val days = Iso.daysBetween(d.atMs ?: now, now)
        val whenAgo = if (days <= 0) "today" else if (days == 1) "yesterday" else "$days days ago"
        return when (d.result) {
            "ok" -> whenAgo.replaceFirstChar { it.uppercase() }
            "partial" -> "Partly, $whenAgo"
            else -> "Failed $whenAgo"
        }
    }

    /** The quota's usage without the remark; when both figures share a
     *  unit it is said once. */
    fun quotaShort(s: BsSource): String {
        // Drops the held remark and whole-number decimals, so "1.0 GB of 2.0 GB" becomes "1 GB of
        // 2 GB" and then "1 of 2 GB".
        val q = quota(s).substringBefore(" · ").replace(".0 ", " ")
        // Anything not exactly four tokens, such as "? of 2 GB", is returned unchanged.
        val m = Regex("^(\\S+) (\\S+) of (\\S+) (\\S+)\$").find(q) ?: return q
        val (a, ua, b, ub) = m.destructured
        return if (ua == ub) "$a of $b $ub" else q
    }

    /** The drill's verdict spelled out. */
    fun drillLine(d: BsDrill?, now: Long): String {
        if (d == null) return "No restore drill yet"
        val days = Iso.daysBetween(d.atMs ?: now, now)
        val whenAgo = if (days <= 0) "today" else if (days == 1) "yesterday" else "$days days ago"
        return when (d.result) {
            "ok" -> "Restore drill passed $whenAgo (${plural(d.tested, "snapshot")} tested)"
            "partial" -> "Restore drill partly passed $whenAgo"
            else -> "Restore drill failed $whenAgo${d.error?.let { ": ${it.take(80)}" } ?: ""}"
        }
    }

    /**
     * Order matters: moved, pending or paused sources are INFO whatever their health. An ok source
     * without a failed drill is OK only with no alerts, a quota that isn't full and no partial
     * drill, else WARN. A STALE source with no alerts is WARN, and all others are DOWN; for
     * example, a STALE source with one alert is DOWN.
     */
    fun light(s: BsSource): Light = when {
        s.movedTo != null || s.pendingApproval || s.paused -> Light.INFO
        s.ok && s.drill?.result != "failed" ->
            if (s.alerts.isEmpty() && s.quota?.state != "full" && s.drill?.result != "partial") Light.OK
            else Light.WARN
        s.state == "STALE" && s.alerts.isEmpty() -> Light.WARN
        else -> Light.DOWN
    }
}
