package org.zalvotix.admin.health

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

/**
 * The consolidated health document the Overview renders from.
 * Parsing is hand-written tree-walking, so unknown fields are ignored and
 * missing or mistyped values fall back to defaults or drop the entry.
 */
class HealthDoc(
    /** epoch ms, parsed from the ISO `generated` stamp. */
    val generatedMs: Long?,
    val name: String?,
    val hostname: String?,
    val uptimeSec: Long?,
    val apps: List<HealthApp>,
    val services: List<HealthService>,
    val disks: List<HealthDisk>,
    val memUsedPct: Double?,
    val load1: Double?,
    val cpus: Int?,
    val encrypted: Boolean?,
    val certs: List<HealthCert>,
    val coreUpdate: Boolean,
    val coreLatest: String?,
    val appUpdates: List<AppUpdate>,
    val footprintUpdate: Boolean,
    val backupsAvailable: Boolean,
    val backups: List<HealthBackup>,
    /** When this snapshot was fetched. 0 = unknown. */
    val takenAt: Long = 0L,
    /** True for a reduced (basic) document; [updatesWaiting] then counts
     *  [osUpdates] only. */
    val basic: Boolean = false,
    /** Host units in a failed state; [down] reports them as `unit:<name>`. */
    val failedUnits: List<String> = emptyList(),
    /** Whether the host needs a reboot. */
    val rebootRequired: Boolean = false,
    /** Host OS packages with an update available. */
    val osUpdates: Int? = null,
    /** Of [osUpdates], how many are security ones. */
    val osSecurityUpdates: Int? = null,
) {
    /** Extra rows attached after parsing; empty by default. */
    var extra: List<HealthRow> = emptyList()
    /** Triage items from the document's `attention` array. */
    var attention: List<AttentionItem> = emptyList()
    /** Background work now + recent; null when the document carries no
     *  `activity`. */
    var activity: HealthActivity? = null
    /** Apps currently held by an operation; their downtime is not counted
     *  by [down]. */
    var quiet: Quiet = Quiet.NONE
    /** Ids of apps to mark as new. */
    var newApps: Set<String> = emptySet()

    /**
     * This is null when there are no disks. On a tie, the first disk with the highest usedPct is
     * returned.
     */
    val worstDisk: HealthDisk?
        get() = disks.maxByOrNull { it.usedPct }

    /**
     * If ids repeat, only the first entry is ever returned.
     */
    fun app(id: String): HealthApp? = apps.firstOrNull { it.id == id }
    fun service(id: String): HealthService? = services.firstOrNull { it.id == id }

    /**
     * Ids of down services, down apps not covered by an installed service
     * of the same id, and failed units as `unit:<name>`, de-duplicated.
     * Anything in `quiet.held` is left out.
     */
    fun down(): List<String> = (
        services.filter { it.down && it.id !in quiet.held }.map { it.id } +
            apps.filter { a -> a.down && a.id !in quiet.held && service(a.id)?.installed != true }.map { it.id } +
            failedUnits.map { "unit:$it" }
        ).distinct()

    /**
     * Updates waiting: the OS packages on a basic document, otherwise the
     * system update plus the app updates.
     */
    val updatesWaiting: Int
        get() = if (basic) osUpdates ?: 0 else (if (coreUpdate) 1 else 0) + appUpdates.size

    companion object {
        fun parse(o: JsonObject, takenAt: Long): HealthDoc {
            // This stays null when `activity` is absent or isn't an object.
            val activity: HealthActivity? = parseObj(o["activity"])?.let { a ->
                val now = parseItems(a["now"])
                // The first update-kind entry in `now`; failing that, a lock
                // flag or an `update` object (running defaults to true when
                // absent).
                val upd = (a["now"] as? JsonArray)
                    ?.mapNotNull { it as? JsonObject }
                    ?.firstOrNull {
                        (((parseS(it["kind"]) ?: parseS(it["task"]) ?: parseS(it["type"])) ?: "")
                            .lowercase().startsWith("update"))
                    }
                // An `update` object without `running` counts as running. Only an explicit
                // `running: false` keeps it from setting the lock.
                val lock = (parseB(a["updating"]) == true) ||
                    (parseB(a["update_lock"]) == true) || (parseB(a["updateLock"]) == true) ||
                    (parseObj(a["update"])?.let { u -> (parseB(u["running"]) ?: true) } == true)
                HealthActivity(
                    now = now,
                    recent = parseItems(a["recent"]),
                    updating = upd != null || lock,
                    updateTo = upd?.let { parseS(it["to"]) ?: parseS(it["version"]) ?: parseS(it["target"]) }
                        ?: parseObj(a["update"])?.let { u -> parseS(u["to"]) ?: parseS(u["version"]) },
                    updateStarted = upd?.let {
                        // Keys are tried in this order, and the first one that parses wins. The
                        // `update` object fallback is used only when no update-kind entry exists
                        // in `now`.
                        parseTime(it["startedAt"]) ?: parseTime(it["started"]) ?: parseTime(it["since"]) ?: parseTime(it["started_at"])
                    } ?: parseObj(a["update"])?.let { u -> parseTime(u["started"]) ?: parseTime(u["since"]) },
                )
            }

            // A missing section leaves its fields null or default rather than failing the parse.
            val server = parseObj(o["server"])
            val sys = parseObj(o["system"])
            val upd = parseObj(o["updates"])
            val bk = parseObj(o["backups"])

            // Apps without a string `id` are dropped. Missing container counts become 0.
            val apps = parseArr(o["apps"]).mapNotNull { a ->
                val c = parseObj(a["containers"])
                HealthApp(
                    id = parseS(a["id"]) ?: return@mapNotNull null,
                    state = parseS(a["state"]) ?: "unknown",
                    health = parseS(a["health"]) ?: "none",
                    total = parseL(c?.get("total"))?.toInt() ?: 0,
                    running = parseL(c?.get("running"))?.toInt() ?: 0,
                    unhealthy = parseL(c?.get("unhealthy"))?.toInt() ?: 0,
                    reason = parseS(a["reason"])?.takeIf { it.isNotBlank() },
                    restartHelps = parseB(a["restart_helps"]),
                    waitingFor = parseS(a["waiting_for"])?.takeIf { it.isNotBlank() },
                    since = parseTime(a["since"]),
                )
            }

            val services = parseArr(o["services"]).mapNotNull { s ->
                val det = parseObj(s["detail"])
                // The `!!` below cannot throw. A null id has already returned from this entry
                // before `name` is evaluated, because arguments are evaluated in order.
                HealthService(
                    id = parseS(s["id"]) ?: return@mapNotNull null,
                    name = parseS(s["name"]) ?: parseS(s["id"])!!,
                    installed = parseB(s["installed"]) ?: false,
                    state = parseS(s["state"]) ?: "unknown",
                    bans = parseL(det?.get("bans"))?.toInt(),
                    alerts24h = parseL(det?.get("alerts_24h"))?.toInt(),
                )
            }

            // An entry missing `mount` or `used_percent` is dropped, so every disk has a real
            // usedPct for [worstDisk].
            val disks = parseArr(sys?.get("disks")).mapNotNull { d ->
                HealthDisk(
                    mount = parseS(d["mount"]) ?: return@mapNotNull null,
                    usedPct = parseD(d["used_percent"]) ?: return@mapNotNull null,
                    totalBytes = parseL(d["total_bytes"]) ?: 0,
                    freeBytes = parseL(d["free_bytes"]) ?: 0,
                )
            }

            val mem = parseObj(sys?.get("memory"))
            val load = parseObj(sys?.get("load"))
            val enc = parseObj(sys?.get("disk_encryption"))

            // A certificate without an integer `days_left` is dropped. A fractional value such as
            // 12.5 fails longOrNull and drops the entry as well.
            val certs = parseArr(o["certificates"]).mapNotNull { c ->
                HealthCert(
                    domain = parseS(c["domain"]) ?: return@mapNotNull null,
                    source = parseS(c["source"]) ?: "",
                    daysLeft = parseL(c["days_left"])?.toInt() ?: return@mapNotNull null,
                )
            }

            val core = parseObj(upd?.get("core"))

            // An update entry is keyed by `app`. Entries without it are skipped.
            val appUpd = parseArr(upd?.get("apps")).mapNotNull { u ->
                AppUpdate(
                    app = parseS(u["app"]) ?: return@mapNotNull null,
                    current = parseS(u["current"]),
                    available = parseS(u["available"]),
                )
            }

            val backups = parseArr(bk?.get("apps")).mapNotNull { b ->
                HealthBackup(
                    app = parseS(b["app"]) ?: return@mapNotNull null,
                    newest = parseS(b["newest"]),
                    verify = parseS(b["verify"]),
                    schedule = parseS(b["schedule"]),
                )
            }

            // Items without an `id` are dropped. `name` falls back to `app`, then to an empty
            // string, and severity defaults to "warn".
            val attention = parseArr(o["attention"]).mapNotNull { x ->
                AttentionItem(
                    id = parseS(x["id"]) ?: return@mapNotNull null,
                    app = parseS(x["app"]) ?: "",
                    name = parseS(x["name"]) ?: parseS(x["app"]) ?: "",
                    severity = parseS(x["severity"]) ?: "warn",
                    reason = parseS(x["reason"]) ?: "",
                    appsWaiting = (x["apps_waiting"] as? JsonArray)
                        ?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull } ?: emptyList(),
                    action = parseAct(parseObj(x["action"])),
                )
            }

            // `basic`, `failedUnits`, `rebootRequired` and the OS update counts are not read from
            // the document. They keep their defaults, so a parsed doc always counts core and app
            // updates in [updatesWaiting].
            return HealthDoc(
                generatedMs = Iso.parse(parseS(o["generated"])),
                name = parseS(server?.get("name")),
                hostname = parseS(server?.get("hostname")),
                uptimeSec = parseL(server?.get("uptime_seconds")),
                apps = apps,
                services = services,
                disks = disks,
                memUsedPct = parseD(mem?.get("used_percent")),
                load1 = parseD(load?.get("one")),
                cpus = parseL(load?.get("cpus"))?.toInt(),
                encrypted = parseB(enc?.get("encrypted")),
                certs = certs,
                coreUpdate = parseB(core?.get("available")) == true,
                coreLatest = parseS(core?.get("latest")),
                appUpdates = appUpd,
                footprintUpdate = parseB(upd?.get("footprint_update_needed")) == true,
                backupsAvailable = parseB(bk?.get("available")) == true,
                backups = backups,
                takenAt = takenAt,
            ).also {
                // These are vars outside the constructor, so they are assigned here. `extra`,
                // `quiet` and `newApps` keep their empty defaults.
                it.attention = attention
                it.activity = activity
            }
        }

        // --- tolerant JSON readers ---

        private fun parseS(e: JsonElement?): String? =
            (e as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull

        /**
         * These readers don't check isString, unlike parseS, so a quoted number such as "42" is
         * read as a number. A quoted "true" or "false" is likewise read as a boolean.
         */
        private fun parseL(e: JsonElement?): Long? =
            (e as? JsonPrimitive)?.longOrNull

        private fun parseD(e: JsonElement?): Double? =
            (e as? JsonPrimitive)?.doubleOrNull

        private fun parseB(e: JsonElement?): Boolean? =
            (e as? JsonPrimitive)?.booleanOrNull

        private fun parseObj(e: JsonElement?): JsonObject? = e as? JsonObject

        /**
         * Non-object entries are skipped, and a missing or non-array value gives an empty list.
         */
        private fun parseArr(e: JsonElement?): List<JsonObject> =
            (e as? JsonArray)?.mapNotNull { it as? JsonObject } ?: emptyList()

        /**
         * Timestamp → epoch ms. Numbers below 1e11 are epoch seconds, larger
         * ones are already ms; anything else goes through [Iso.parse].
         */
        private fun parseTime(e: JsonElement?): Long? {
            // An object, an array or a missing value yields null. JsonNull is a primitive, but its
            // content is null, so it ends up null too.
            val p = e as? JsonPrimitive ?: return null
            // A number below 1e11 is read as epoch seconds and multiplied by 1000; anything larger
            // is taken as ms already. For example, 1_700_000_000 becomes 1_700_000_000_000. A
            // genuine ms value below 1e11 would therefore be scaled as well.
            p.longOrNull?.let { return if (it < 100_000_000_000L) it * 1000 else it }
            // A quoted integer was already accepted by longOrNull, so only non-numeric strings
            // reach Iso.parse.
            return p.contentOrNull?.let { Iso.parse(it) }
        }

        /**
         * Reads an activity list whose entries are either objects or bare
         * strings; a string becomes an item with the same kind and label.
         */
        private fun parseItems(e: JsonElement?): List<ActivityItem> =
            (e as? JsonArray)?.mapNotNull { x ->
                when (x) {
                    is JsonPrimitive -> x.contentOrNull?.let { ActivityItem(it, it, emptySet(), null) }
                    is JsonObject -> {
                        val kind = parseS(x["kind"]) ?: parseS(x["task"]) ?: parseS(x["type"]) ?: parseS(x["name"]) ?: ""
                        // The set merges the single `app` with the `apps` list, so an id that
                        // appears in both is kept once.
                        val apps = buildSet {
                            parseS(x["app"])?.let { add(it) }
                            (x["apps"] as? JsonArray)?.forEach { a -> (a as? JsonPrimitive)?.contentOrNull?.let { add(it) } }
                        }
                        val label = parseS(x["label"]) ?: parseS(x["title"]) ?: ""
                        // Only the first key that parses is used. `at` is the last fallback.
                        val finishedAt = parseTime(x["finished_at"]) ?: parseTime(x["finishedAt"])
                            ?: parseTime(x["finished"]) ?: parseTime(x["ended"])
                            ?: parseTime(x["end"]) ?: parseTime(x["at"])
                        ActivityItem(kind, label, apps, finishedAt)
                    }
                    else -> null
                }
            } ?: emptyList()

        /**
         * An action object with its `then` chain, nested at most two levels
         * deep so a self-referencing document can't recurse forever.
         */
        private fun parseAct(x: JsonObject?, depth: Int = 0): AttentionAction? {
            // Depths 0, 1 and 2 are parsed, so a chain holds at most three actions. The third
            // one's `then` is always null.
            if (x == null) return null
            return AttentionAction(
                kind = parseS(x["kind"]) ?: return null,
                label = parseS(x["label"]) ?: "",
                app = parseS(x["app"]),
                tool = parseS(x["tool"]),
                key = parseS(x["key"]),
                url = parseS(x["url"]),
                then = if (depth < 2) parseAct(parseObj(x["then"]), depth + 1) else null,
            )
        }
    }
}
