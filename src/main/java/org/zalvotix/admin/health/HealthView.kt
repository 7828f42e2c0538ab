/*
 * HealthView turns a HealthDoc into HealthRow entries, each a Light plus a short text, for core
 * services, other apps and system checks, and it also rolls them up into one overall Light and a
 * list of attention sentences. services() walks KEY in order and apps() covers every other app,
 * and both send most app states through appRow, which reads the doc's quiet state and the
 * attention actions found by fixFor. system() collects the disk, memory, certificate, reboot,
 * backup and update rows. overall() and attention() rebuild every row from the same doc and a
 * caller-supplied time on each call, and the object holds only fixed lookup values between calls.
 */
package org.zalvotix.admin.health

import org.zalvotix.admin.model.plural
import org.zalvotix.admin.status.Fmt
import org.zalvotix.admin.ui.AppIcons
import org.zalvotix.admin.ui.AppNames

object HealthView {

    /** Core services, shown in this order by services(); apps() leaves them out. */
    val KEY = listOf("crowdsec", "traefik", "authelia", "vaultwarden", "stalwart", "zalvotix", "crons")
    /**
     * backup() uses a strict greater-than test against this value, so a newest copy exactly 3 days
     * old still counts as fresh.
     */
    const val STALE_DAYS = 3

    /** A clean name for a raw app id such as jellyfin-sonarr. */
    fun pretty(id: String): String {
        // Fixed names win over every rule below.
        appNames[id]?.let { return it }
        if (id.startsWith("unit:")) {
            val u = id.removePrefix("unit:").removeSuffix(".service")
            return u.split('-', '_', '.', '@').filter { it.isNotEmpty() }
                .joinToString(" ") { it.replaceFirstChar { c -> c.uppercase() } }
        }
        // The fallback order is the icon title, then the owner-helper form, then AppNames.of.
        return AppIcons.title(id) ?: helperOf(id) ?: AppNames.of(id)
    }

    // Fixed names that take precedence over the generic rules.
    private val appNames = mapOf(
        "jellyfin-sonarr" to "Jellyfin's TV shows (Sonarr)",
        "jellyfin-radarr" to "Jellyfin's films (Radarr)",
        "jellyfin-prowlarr" to "Jellyfin's search sites (Prowlarr)",
        "jellyfin-bazarr" to "Jellyfin's subtitles (Bazarr)",
        "jellyfin-decypharr" to "Jellyfin's Real-Debrid link",
        "jellyfin-stremthru" to "Jellyfin's streaming helper",
        "jellyfin-seerr" to "Jellyfin's requests (Seerr)",
        "jellyfin-aiostreams" to "Jellyfin's stream finder",
        "libremoney" to "LibreMoney",
        "zalvotix" to "ZalvoTix WebUI",
        "weblibreportal" to "ZalvoTix website",
        "wikilibreportal" to "ZalvoTix wiki",
        "zalvotix_ip" to "IP lookup",
        "zalvotix_catalog" to "App catalog",
        "librepost" to "LibrePost",
        "snappymail" to "SnappyMail",
        "adguard" to "AdGuard Home",
        "stalwart" to "Mail (Stalwart)",
        "crons" to "Background jobs",
    )

    /** An id of the form owner-helper reads as the owner's helper. */
    private fun helperOf(id: String): String? {
        // Passing "" as the missing value makes an id with no dash return null here.
        val app = id.substringBefore('-', "").takeIf { it.isNotEmpty() } ?: return null
        // Only an owner that has an icon title produces a helper name.
        val owner = AppIcons.title(app) ?: return null
        // Only the text after the first dash is split on - and _; "foo-bar_baz" with owner title
        // "Foo" reads "Foo's Bar Baz".
        val rest = id.substringAfter('-').split('-', '_').filter { it.isNotEmpty() }
            .joinToString(" ") { it.replaceFirstChar { c -> c.uppercase() } }
        // An id such as "foo-" leaves nothing after the dash and falls through to the next rule in
        // pretty().
        return if (rest.isEmpty()) null else "$owner's $rest"
    }

    /**
     * Builds every service and app row just to find the title, and uses pretty() when the id is in
     * neither list, as for any service in basic mode.
     */
    fun titleOf(d: HealthDoc, id: String): String =
        ((services(d) + apps(d)).firstOrNull { it.id == id })?.title ?: pretty(id)

    // ---- rows ----

    private fun appRow(app: HealthApp, title: String = pretty(app.id), fix: AttentionAction? = null, quiet: Quiet = Quiet.NONE): HealthRow {
        // A down app listed in quiet.held shows as INFO rather than DOWN, so a planned restart or
        // update never turns the overall light red.
        if (app.down && app.id in quiet.held) {
            val verb = if (quiet.running || quiet.updating) "Restarting" else "Starting up"
            return HealthRow(app.id, title, Light.INFO, verb, false)
        }
        val why = app.reason
        // Restart is offered only when nothing is awaited, restartHelps isn't false, and either
        // restartHelps is true or no reason is known; a null restartHelps with reason "disk full"
        // gives false.
        val restartOk = app.waitingFor == null && app.restartHelps != false &&
            (app.restartHelps == true || why == null)
        // The "restarting" branch always passes false where "unhealthy" and "stopped" pass
        // restartOk, and any state outside the four named ones maps to UNKNOWN.
        return when (app.state) {
            "running" -> HealthRow(app.id, title, Light.OK,
                if (app.health == "starting") "Starting" else "Running", true)
            "restarting" -> HealthRow(app.id, title, Light.DOWN,
                if (app.waitingFor != null) "Waiting for ${app.waitingFor}"
                else if (why != null) "Restarting over and over: ${why.trimEnd('.')}" else "Keeps restarting",
                false, fix, why, app.waitingFor)
            "unhealthy" -> HealthRow(app.id, title, Light.DOWN,
                if (app.waitingFor != null) "Waiting for ${app.waitingFor}"
                else why ?: (if (app.total > 1) "${app.running} of ${app.total} parts running" else "Not healthy"),
                restartOk, fix, why, app.waitingFor)
            "stopped" -> HealthRow(app.id, title, Light.DOWN,
                if (app.waitingFor != null) "Waiting for ${app.waitingFor}" else why ?: "Stopped",
                restartOk, fix, why, app.waitingFor)
            else -> HealthRow(app.id, title, Light.UNKNOWN, "Not known", true)
        }
    }

    fun services(d: HealthDoc): List<HealthRow> {
        // Basic mode has no service rows; apps() shows failed units instead.
        if (d.basic) return emptyList()
        return KEY.mapNotNull { name ->
            val svc = d.service(name) ?: return@mapNotNull null
            // A service missing from the doc or not installed is skipped, so the list can be
            // shorter than KEY.
            if (!svc.installed) return@mapNotNull null
            // The service's own name unless it is blank; crons always gets the plain name.
            val title = when {
                name == "crons" -> pretty(name)
                svc.name.isNotBlank() -> svc.name
                else -> pretty(name)
            }
            val app = d.app(name)
            // Services other than crowdsec and crons use appRow when an app record of the same
            // name exists, and otherwise a plain Running or Stopped row.
            when (name) {
                "crowdsec" -> {
                    val light = if (svc.up) Light.OK else Light.DOWN
                    val detail = if (svc.up) {
                        val bits = listOfNotNull(
                            svc.bans?.let { "$it blocked" },
                            svc.alerts24h?.let { "$it alerts in 24 hours" },
                        )
                        // With bans 12 and alerts 3 this reads "12 blocked · 3 alerts in 24
                        // hours"; with both null it reads "Watching".
                        bits.joinToString(" · ").ifBlank { "Watching" }
                    } else "Stopped"
                    HealthRow(name, title, light, detail, true)
                }
                "crons" -> {
                    // Only "running" is OK and "unknown" is UNKNOWN, so "stopped" is DOWN and
                    // shows "Not set up".
                    val light = when (svc.state) {
                        "running" -> Light.OK
                        "unknown" -> Light.UNKNOWN
                        else -> Light.DOWN
                    }
                    val detail = when (svc.state) {
                        "running" -> "Running"
                        "stopped" -> "Not set up"
                        "unknown" -> "Not known"
                        else -> "Not running on time"
                    }
                    HealthRow(name, title, light, detail)
                }
                else -> if (app != null) appRow(app, title, fixFor(d, name), d.quiet)
                    else HealthRow(name, title,
                        if (svc.up) Light.OK else if (svc.state == "unknown") Light.UNKNOWN else Light.DOWN,
                        if (svc.up) "Running" else "Stopped", true)
            }
        }
    }

    // ---- apps ----

    fun apps(d: HealthDoc): List<HealthRow> {
        // Each failed unit becomes a DOWN row, sorted by unit name.
        if (d.basic) return d.failedUnits.sorted().map {
            HealthRow("unit:$it", pretty("unit:$it"), Light.DOWN, "Failed", true)
        }
        // Every app outside KEY, sorted by id.
        return d.apps.filter { it.id !in KEY }.sortedBy { it.id }
            .map { appRow(it, fix = fixFor(d, it.id), quiet = d.quiet) }
    }

    /**
     * When several attention entries name the same app, the first one wins.
     */
    fun fixFor(d: HealthDoc, app: String): AttentionAction? =
        d.attention.firstOrNull { it.app == app }?.action

    // ---- system ----

    fun disk(d: HealthDoc): HealthRow? {
        val w = d.worstDisk ?: return null
        // The thresholds are inclusive: 85% gives WARN and 95% gives DOWN.
        val light = when { w.usedPct >= 95 -> Light.DOWN; w.usedPct >= 85 -> Light.WARN; else -> Light.OK }
        return HealthRow("disk", "Disk", light,
            "${w.mount} is ${Fmt.fixed(w.usedPct, 0)}% full · ${gb(w.freeBytes)} free")
    }

    fun memory(d: HealthDoc): HealthRow? {
        val m = d.memUsedPct ?: return null
        val light = when { m >= 95 -> Light.DOWN; m >= 85 -> Light.WARN; else -> Light.OK }
        return HealthRow("memory", "Memory", light, "${Fmt.fixed(m, 0)}% in use")
    }

    fun certificate(d: HealthDoc): HealthRow? {
        // Self-signed certificates are used only when every certificate is self-signed; the row
        // then shows the one with the fewest days left.
        val c = d.certs.filter { it.source != "self-signed" }.ifEmpty { d.certs }.minByOrNull { it.daysLeft } ?: return null
        // 10 days left gives WARN, and 7 days or fewer gives DOWN.
        val light = when { c.daysLeft <= 7 -> Light.DOWN; c.daysLeft <= 14 -> Light.WARN; else -> Light.OK }
        val text = when {
            // A daysLeft of -2 shows the plural() text for 2 days followed by "ago".
            c.daysLeft < 0 -> "${c.domain} ran out ${plural(-c.daysLeft, "day")} ago"
            c.daysLeft == 0 -> "${c.domain} runs out today"
            else -> "${c.domain} runs out in ${plural(c.daysLeft, "day")}"
        }
        return HealthRow("cert", "Certificate", light, text)
    }

    fun backup(d: HealthDoc, now: Long): HealthRow? {
        if (!d.backupsAvailable) return null
        // With no apps installed, every backup is kept unfiltered.
        val installed = d.apps.map { it.id }.toSet()
        val backups = if (installed.isEmpty()) d.backups else d.backups.filter { it.app in installed }
        if (backups.isEmpty()) return HealthRow("backup", "Backup", Light.INFO, "No apps to back up")

        val failed = backups.firstOrNull { it.verify == "failed" }
        // The oldest scheduled backup whose newest copy is more than STALE_DAYS old.
        val stale = backups.filter { it.schedule != "off" }
            .mapNotNull { b -> b.newestMs?.let { b to it } }
            .filter { (_, ms) -> Iso.daysBetween(ms, now) > STALE_DAYS }
            .minByOrNull { (_, ms) -> ms }
        // A scheduled app with no backup at all, leaving out newly installed apps.
        val never = backups.firstOrNull { it.newestMs == null && it.schedule != "off" && it.app !in d.newApps }
        // latest includes backups whose schedule is off.
        val latest = backups.mapNotNull { it.newestMs }.maxOrNull()

        // The first matching case wins: a failed check beats a stale copy, which beats a missing
        // copy, which beats a plain report of the latest copy.
        val (light, text) = when {
            failed != null -> Light.WARN to "A backup of ${pretty(failed.app)} didn't check out"
            stale != null -> Light.WARN to "${pretty(stale.first.app)} was last backed up ${agoDays(stale.second, now)}"
            never != null -> Light.WARN to "${pretty(never.app)} has no backup yet"
            // "Backups are off" is reached when no backup has a copy and no scheduled app outside
            // newApps lacks one.
            latest != null -> Light.OK to "Last backup ${agoDays(latest, now)}"
            else -> Light.INFO to "Backups are off"
        }
        return HealthRow("backup", "Backup", light, text)
    }

    fun reboot(d: HealthDoc): HealthRow? {
        // The restart row appears only in basic mode.
        if (!d.basic || !d.rebootRequired) return null
        return HealthRow("reboot", "Restart", Light.WARN, "The server needs a restart to finish an update")
    }

    /**
     * Basic mode counts OS packages. Otherwise the count comes from ZalvoTix's own updates.
     * Either way the light is never DOWN or WARN.
     */
    fun updates(d: HealthDoc): HealthRow = if (d.basic) {
        // A null count gives UNKNOWN rather than a guess.
        val n = d.osUpdates ?: return HealthRow("updates", "Updates", Light.UNKNOWN, "Not known")
        if (n == 0) HealthRow("updates", "Updates", Light.OK, "Up to date")
        else {
            // The security suffix is added only when the count is above zero.
            val sec = d.osSecurityUpdates?.takeIf { it > 0 }?.let { " · ${plural(it, "security update")}" } ?: ""
            HealthRow("updates", "Updates", Light.INFO, "${plural(n, "update")} waiting$sec")
        }
    } else {
        // The count only decides between "Up to date" and the list below, which is built from
        // coreUpdate and appUpdates.
        val n = d.updatesWaiting
        if (n == 0) HealthRow("updates", "Updates", Light.OK, "Up to date")
        else {
            // Name what is waiting: the ZalvoTix release and the number of apps.
            val parts = listOfNotNull(
                if (d.coreUpdate) "ZalvoTix" + (d.coreLatest?.let { " $it" } ?: "") else null,
                d.appUpdates.takeIf { it.isNotEmpty() }?.let { plural(it.size, "app") },
            )
            HealthRow("updates", "Updates", Light.INFO, parts.joinToString(" and ") + " waiting")
        }
    }

    /**
     * Rows keep this fixed order, null rows are dropped, and d.extra is appended last.
     */
    fun system(d: HealthDoc, now: Long): List<HealthRow> =
        listOfNotNull(disk(d), memory(d), certificate(d), reboot(d), backup(d, now), updates(d)) + d.extra

    // ---- overall ----

    fun overall(d: HealthDoc, now: Long): Light {
        // INFO and UNKNOWN rows leave the result OK; only DOWN or WARN change it.
        val all = services(d) + apps(d) + system(d, now)
        return when {
            all.any { it.light == Light.DOWN } -> Light.DOWN
            all.any { it.light == Light.WARN } -> Light.WARN
            else -> Light.OK
        }
    }

    /** Human sentences, one per thing that needs a look. */
    fun attention(d: HealthDoc, now: Long): List<String> =
        (services(d) + apps(d) + system(d, now))
            .filter { it.light == Light.DOWN || it.light == Light.WARN }
            .map { "${it.title}: ${it.detail}" }

    /**
     * Uses decimal units: 12_345_000_000 bytes gives "12 GB" by integer division, while
     * 2_500_000_000 gives "2.5 GB" with one decimal place.
     */
    private fun gb(bytes: Long): String =
        if (bytes >= 10_000_000_000L) "${bytes / 1_000_000_000} GB"
        else "${Fmt.fixed(bytes / 1_000_000_000.0, 1)} GB"

    fun agoDays(ms: Long, now: Long): String {
        val d = Iso.daysBetween(ms, now)
        // Zero or negative days, including times later than now, read "today"; 1 reads
        // "yesterday"; 4 reads "4 days ago".
        return when { d <= 0 -> "today"; d == 1 -> "yesterday"; else -> "$d days ago" }
    }
}
