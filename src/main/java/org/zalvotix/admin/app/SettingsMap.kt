package org.zalvotix.admin.app

import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.install.ServerChecks
import org.zalvotix.admin.install.StepStatus
import org.zalvotix.admin.oneapp.Dashboards
import org.zalvotix.admin.status.AlertKind
import org.zalvotix.admin.ui.AllDomainsWords
import org.zalvotix.admin.ui.Look
import org.zalvotix.admin.ui.NeedsCount
import org.zalvotix.admin.api.Extensions
import org.zalvotix.admin.platform.Permission

/** The Settings page data: its rows, grouped, and the needs it reports. */

object SettingsMap {
    const val SERVERS = "Servers"
    const val APP = "This app"
    const val MORE = "More"

    /** sshphone always, and ssh without a terminal, open Servers and keys instead */
    fun resolve(page: String, canTerminal: Boolean): String = when {
        page == "sshphone" -> "foundation"
        page == "ssh" && !canTerminal -> "foundation"
        else -> page
    }

    /** the checks LINE: the interval only when checks run */
    private fun checksLine(c: Controller): Pair<String, Boolean?> = if (!c.settings.statusChecks) {
        "Off · you won't see warnings" to false
    } else {
        // statusInterval is in seconds; any value other than 30 or 300 reads as every minute.
        val every = when (c.settings.statusInterval) {
            30 -> "Every 30 seconds"
            300 -> "Every 5 minutes"
            else -> "Every minute"
        }
        every to true
    }

    /** how many own servers reachable over SSH have at least one check that is wrong */
    fun serversToLookAt(c: Controller): Int = c.servers
        .filter { it.paired?.isMember != true && c.hasSsh(it) }
        .count { s -> ServerChecks.listFor(c.installer.ctxFor(s)).any { it.second is StepStatus.Wrong } }

    fun entries(c: Controller): List<SettingsEntry> {
        val out = mutableListOf<SettingsEntry>()
        val member = c.memberMode
        fun add(page: String, group: String, title: String, line: String, ok: Boolean? = null) =
            out.add(SettingsEntry(page, group, title, line, ok))

        // the Servers group is hidden in member mode
        if (!member) {
            val linked = c.providers.connectedIds.size + c.accounts.size
            fun line(n: Int, first: String?) = when (n) {
                0 -> "None linked yet"
                // Reached only with one account and no providers, so first is that account's name.
                1 -> (first ?: "1 company") + " linked"
                else -> "$n companies linked"
            }
            val ids = c.providers.connectedIds
            // A lone provider with no accounts shows its display name; otherwise providers and
            // accounts are summed, so 2 providers and 1 account read "3 companies linked".
            val companyLine = if (ids.size == 1 && c.accounts.isEmpty()) {
                "${c.providers.displayName(ids.first())} linked"
            } else {
                line(linked, c.accounts.firstOrNull()?.name)
            }
            add("providers", SERVERS, "Companies", companyLine)

            // web addresses: count + how many still need a server
            val rows = c.domains.rows()
            if (rows.isNotEmpty()) {
                // ok depends only on addresses needing a server; ones elsewhere just appear in the
                // line.
                val loose = c.domains.needServer(rows).size
                val away = rows.count { c.domains.isElsewhere(it) }
                add("webaddresses", SERVERS, "Web addresses",
                    AllDomainsWords.rowLine(rows.size, loose, away), ok = loose == 0)
            }

            // shown only when something is actually unlinked
            if (c.unlinkedCount() > 0) {
                add("unlinked", SERVERS, "Not linked to a server",
                    NeedsCount.needWords(c.unlinkedCount()), ok = false)
            }

            // server checks: the interval only when on
            val (cl, cok) = checksLine(c)
            // bad skips member-paired servers and counts each server once, however many of its
            // checks are Wrong.
            val bad = serversToLookAt(c)
            // "all good" needs at least one server reachable over SSH, member ones included; with
            // none, only the interval shows.
            val s4 = when {
                // checks on, nothing to look at, and at least one server reachable over SSH
                cok == true && bad == 0 && c.servers.any { c.hasSsh(it) } -> "$cl · all good"
                // checks on but servers still to look at
                cok == true && bad > 0 -> "$cl · ${NeedsCount.needWords(bad)}"
                else -> cl
            }
            // Servers to look at turn the row false even though checks are on; otherwise ok
            // follows the checks setting.
            add("checks", SERVERS, "Server checks", s4, ok = if (cok == true && bad > 0) false else cok)
            // With no own server reachable over SSH the row stays neutral; otherwise it shares bad
            // with the checks row.
            val keyed = c.servers.any { it.paired?.isMember != true && c.hasSsh(it) }
            add("foundation", SERVERS, "Servers and keys",
                if (!keyed) "Your way in to each server" else if (bad == 0) "All good" else NeedsCount.needWords(bad),
                ok = if (!keyed) null else bad == 0)
            if (c.p.networks.available) {
                add("networks", SERVERS, "Private networks",
                    if (c.p.installer.available) "Managed with LibreVPN"
                    else "Your servers' private networks")
            }
        }

        // ── THIS APP ──
        val length = AlertKind.values().size
        // Only notifyOff keys naming a known AlertKind lower the count; with 6 kinds and two known
        // keys plus one stale key off, this shows "4 of 6 kinds".
        val kinds = length - c.settings.notifyOff.count { k -> AlertKind.values().any { it.key == k } }
        add("notifications", APP, "Notifications",
            if (c.settings.notifications)
                "On · " + if (kinds == AlertKind.values().size) "all $kinds kinds" else "$kinds of ${AlertKind.values().size} kinds"
            else "Off · you won't hear about anything",
            ok = if (c.settings.notifications) null else false)
        if (c.p.updates.available) {
            val offer = c.p.updates.offer()
            // update ready => false; up to date => true; never checked => unknown
            add("updates", APP, "App updates", when {
                offer != null -> "0.41.61 · ${offer.first} is ready"
                c.p.updates.lastCheck > 0 -> "0.41.61 · up to date"
                else -> "0.41.61 · not checked yet"
            }, ok = when { offer != null -> false; c.p.updates.lastCheck > 0 -> true; else -> null })
        }
        // the dashboard the app opens on
        val dashes = c.pair.allDashboards()
        // A start choice that resolves to nothing falls back to the Home line.
        if (dashes.isNotEmpty() || c.pair.startShownOn()) {
            add("dashboards", APP, "Dashboards",
                if (!c.pair.startShownOn()) "The app opens on Home"
                else Dashboards.startChoice(c.settings.startDashboard, dashes)
                    ?.let { "Opens ${it.dash.name} when the app starts" } ?: "The app opens on Home")
        }
        if (c.p.appLogins.available) {
            add("applogins", APP, "Signed-in apps",
                "Apps that use this app's sign-in")
        }

        // ── MORE ──
        add("appearance", MORE, "Appearance", Look.palette.name)
        if (c.p.permissions.available) {
            // Same count as in needs(); change both together or the row and the need disagree.
            val missing = c.permissionRows().count { !it.granted && !it.niceToHave }
            add("permissions", MORE, "Permissions",
                if (missing == 0) "All allowed" else NeedsCount.needWords(missing),
                ok = missing == 0)
        }
        if (c.p.files.available)
            add("backup", MORE, "Export & import", "Move your list to another device")
        // ONE opens page: where the app SENDS you for the terminal, your console, a web page, or the help.
        add("opens", MORE, "Where things open", "Terminal, console, web pages and help")
        // hidden when this device can't run a terminal
        if (c.p.device.canTerminal)
            add("ssh", MORE, "SSH on this computer", "Where your keys come from")
        add("about", MORE, "About", "${Brand.name} App 0.41.61")
        // extension sections: "ext:" + section id; a failing status line shows as empty
        for (x in c.ext.settingsSectionsList())
            // A throwing or null status line shows as an empty string, so one extension can't stop
            // the page building.
            add("ext:${x.id}", x.group, x.title, runCatching { x.statusLine(c.ext.context(null)) }.getOrNull() ?: "")
        // stock build: as is. Otherwise hidden pages are dropped and the rest reordered.
        if (Extensions.isStock) return out
        return Extensions
            .ordered(out.filterNot { Extensions.isHidden(it.page) }) { it.page }
    }

    /** the words of NEEDS (Settings rows) */
    fun needs(c: Controller): List<SettingsNeed> {
        val out = mutableListOf<SettingsNeed>()
        // Member mode reports no needs, matching the hidden Servers group.
        if (c.memberMode) return out

        if (c.p.permissions.available) {
            val n = c.permissionRows().count { !it.granted && !it.niceToHave }
            if (n > 0) out.add(SettingsNeed(
                if (n == 1) "1 permission is not allowed" else "$n permissions are not allowed", "Allow", "permissions"))
        }
        if (c.p.updates.available) {
            val offer = c.p.updates.offer()
            if (offer != null) out.add(SettingsNeed("Version ${offer.first} is ready", "Update", "updates"))
        }
        val tfa = c.pair.twoStep.companiesToCheck().size
        if (tfa > 0) out.add(SettingsNeed(
            if (tfa == 1) "1 company account: check two-step sign-in is on" else "$tfa company accounts: check two-step sign-in is on", "Check", "providers"))
        c.keyEnding()?.let(out::add)
        if (c.unlinkedCount() > 0) out.add(SettingsNeed(
            if (c.unlinkedCount() == 1) "1 thing is not linked to a server"
            else "${c.unlinkedCount()} things are not linked to a server", "Sort", "unlinked"))
        return out
    }
}

/** The kinds of server alert. */
val SERVER_ALERTS = listOf(
    AlertKind.OFFLINE,
    AlertKind.BACK_ONLINE,
    AlertKind.WAITING_UNLOCK,
    AlertKind.DISK_FULL,
    AlertKind.RESTART_NEEDED,
    AlertKind.UNHEALTHY,
    AlertKind.KEY_LOCKED,
    AlertKind.BUSY,
    AlertKind.SERVICE_DOWN,
    AlertKind.TASK,
)

/** Whether this permission is optional, or one of the permissions the app can do without. */
val Permission.niceToHave: Boolean
    get() = optional || id == "battery" || id == "install"

/**
 * Whether the key ending soon deserves a warning, and what to say
 * — null when it is more than two weeks away.
 */
fun keyEndingNeed(company: String, days: Int): SettingsNeed? = when {
    // Fourteen days still gets a warning; only fifteen or more stays quiet.
    days > 14 -> null
    // A negative count means the date has already passed.
    days < 0 -> SettingsNeed("Your link with $company has ended", "Renew", "providers")
    days == 0 -> SettingsNeed("Your link with $company ends today", "Renew", "providers")
    days == 1 -> SettingsNeed("Your link with $company ends tomorrow", "Renew", "providers")
    else -> SettingsNeed("Your link with $company ends in $days days", "Renew", "providers")
}

/**
 * Null when the expiration or its day count is missing or throws, so a failed lookup shows no
 * warning.
 */
private fun Controller.keyEnding(): SettingsNeed? {
    val expiration = runCatching { ovh.info?.expiration }.getOrNull() ?: return null
    val days = runCatching { domains.daysUntil(expiration) }.getOrNull() ?: return null
    // Named by the company, not the word "provider".
    val company = runCatching { providers.displayName("ovh") }.getOrDefault("your hosting company")
    return keyEndingNeed(company, days)
}
