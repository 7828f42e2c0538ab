/*
 * Coordinates the admin app's server unlock flow and link handling, keeping shared UI state in the
 * server list, the reach map, the terminal tabs and the page list. The unlock helpers poll a
 * server's host and record every reading in the reach map and the ext hub before they decide
 * anything. They also fetch the unlock address's identity lines and fingerprints for the unlock
 * panel. Links pass through openUrl, which sends them to a help route, the system browser, or
 * openWebTab. openWebTab places an in-app tab beside the terminal on a wide layout and adds it to
 * the page list otherwise.
 */
package org.zalvotix.admin.app

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.newId
import org.zalvotix.admin.platform.Platform
import org.zalvotix.admin.platform.WebOpen
import org.zalvotix.admin.unlock.UnlockPanel
import org.zalvotix.admin.unlock.UnlockPhase

/**
 * The three unlock timings are vars, so they can change after construction. waitForServer reads
 * them on every call.
 */
class Controller(
    private val platform: Platform,
    val servers: SnapshotStateList<Server>,
    private val reach: SnapshotStateMap<String, Reach>,
    private val pair: PairHub,
    private val ext: ExtHub,
    private val domains: DomainsHub,
    /** Time between polls while waiting for a server, in milliseconds. */
    private var unlockPollMs: Long,
    /** How long to keep waiting for a server before giving up. */
    private var unlockWaitMs: Long,
    /** How long a server may stay locked before the wait reports it. */
    private var unlockNextDiskMs: Long,
) {
    companion object {
        /** Whether [body] is a JSON object with an etag, hostedWith or accent key. */
        fun looksLikeZalvoTix(body: String): Boolean =
            try {
                // The body must parse and its top level must be an object, otherwise jsonObject
                // throws. Only the presence of a key is checked, not its value.
                val o = Json.parseToJsonElement(body).jsonObject
                "etag" in o || "hostedWith" in o || "accent" in o
            } catch (e: Exception) {
                false
            }
    }

    /**
     * On a wide layout, web tabs live here next to the terminal tabs, tagged with the owning
     * server's id.
     */
    val terminalTabs = mutableStateListOf<TermTab>()

    /** Web pages shown on the compact layout. */
    val pages = mutableStateListOf<TermTab>()

    /** What a wait for a server found. */
    private enum class Wait {
        ONLINE,
        STILL_LOCKED,
        TIMEOUT,
        CLOSED,
    }

    /** Wait for this server to start answering — or to confirm it is
     *  still locked. Reports which it found. */
    private suspend fun waitForServer(
        s: Server,
        panel: UnlockPanel,
        round: Int,
        stillLockedAfterMs: Long = unlockNextDiskMs,
    ): Wait {
        // The wait counts poll intervals added up rather than wall-clock time. With a 1000 ms poll
        // and a 5000 ms limit, probes run at 0 through 5000, six in all, before TIMEOUT.
        var waited = 0L
        while (waited <= unlockWaitMs) {
            if (panel.closed) return Wait.CLOSED
            // Each probe runs on the platform io context. Its result goes to the reach map and the
            // ext hub before any early return, so callers see the latest state whatever this
            // returns.
            val r = withContext(platform.io) { hostOf(s).probe() }
            reach[s.id] = r
            ext.noteReach(s.id, r)
            if (r == Reach.ONLINE) return Wait.ONLINE
            // Still locked after the allowed time, and not yet too many rounds.
            if (r == Reach.WAITING_UNLOCK && waited >= stillLockedAfterMs && round < 3) return Wait.STILL_LOCKED
            // The delay is skipped when the wait returns early. A closed panel is noticed at the
            // top of the next pass, not during the delay.
            delay(unlockPollMs)
            waited += unlockPollMs
        }
        // TIMEOUT also covers a server that stayed locked in round 3 or later, because
        // STILL_LOCKED is never reported there.
        return Wait.TIMEOUT
    }

    /** Scan the unlock address for its identity and show the lines to
     *  pin. Runs off the main thread; says in words if there is no
     *  address or nothing answers. */
    private suspend fun learnKey(s: Server, panel: UnlockPanel) {
        // Without an unlock target the panel is failed and nothing is scanned.
        val target = Commands.unlockTarget(s, hosts)
        if (target == null) {
            failUnlock(panel, "This server has no unlock address.")
            return
        }
        val scan = withContext(platform.io) { org.zalvotix.admin.ssh.learnKey(this@Controller, target) }
        val lines = org.zalvotix.admin.unlock.UnlockOutput.keyLines(scan)
        // A scan that yields no usable key lines counts as no answer, and the panel keeps its
        // previous phase fields.
        if (lines.isBlank()) {
            failUnlock(
                panel,
                "Couldn't read the unlock address's identity. Is the server up and waiting for its password?",
            )
            return
        }
        // Fingerprints come from the key lines just read, not from a second scan.
        val fp = withContext(platform.io) { org.zalvotix.admin.ssh.learnKeyFingerprint(this@Controller, lines) }
        // The lines and fingerprints are filled in before the phase changes to NEW_KEY, so that
        // phase never shows an empty panel.
        panel.keyLines = lines
        panel.fingerprints = org.zalvotix.admin.unlock.UnlockOutput.fingerprints(fp)
        panel.phase = UnlockPhase.NEW_KEY
        panel.message = ""
    }

    /** Open a link: help links as the help setting says, links that belong
     *  outside in the system browser, the rest as the web setting routes them. */
    fun openUrl(url: String, app: Boolean = true) {
        // Help links ignore the web setting. With helpIn set to "tabs" they force a web tab, and
        // they fall back to the system browser if no tab can open.
        if (isHelpUrl(url)) {
            if (settings.helpIn == "tabs" && openWebTab(url, force = true)) return
            openSystem(url, false)
            return
        }
        // Checked before routing, so links outside our own servers skip the web setting whenever
        // tabs exist but not as pages.
        if (outsideOnComputer(url)) {
            openSystem(url, false)
            return
        }
        val route = WebTabRules.route(
            url,
            settings.webIn,
            platform.webTabs.available && platform.webTabs.linksInTabs,
            wide,
            platform.webTabs.linksInPages,
        )
        when (route) {
            // A TAB route that fails to open still reaches the system browser, with the caller's
            // app flag.
            WebTabRules.Route.TAB -> if (!openWebTab(url)) openSystem(url, app)
            else -> openSystem(url, app)
        }
    }

    /** Whether [url] points at the help site: its home host, or its wiki subdomain. */
    private fun isHelpUrl(url: String): Boolean {
        val h = org.zalvotix.admin.web.WebMatch.hostOf(url) ?: return false
        val host = h.lowercase()
        // Only the home host itself or a host of the form wiki.<home host> counts. Other
        // subdomains of the help site do not.
        return host == "help-site.example" || (host.endsWith(".help-site.example") && host.startsWith("wiki."))
    }

    /**
     * Used for links a web tab hands out as external. On the compact page layout, app is false, so
     * a system fallback is not app-like.
     */
    private fun openOutside(url: String) {
        // A compact layout that shows pages routes the link itself;
        // otherwise it goes to the system browser.
        if (!wide && platform.webTabs.linksInPages) openUrl(url, app = false)
        else openSystem(url)
    }

    /** Whether [url] should leave the app for the system browser: web tabs
     *  exist but not as pages, and the URL is not one of our own servers. */
    private fun outsideOnComputer(url: String): Boolean =
        platform.webTabs.available && !platform.webTabs.linksInPages && !ownServerUrl(url)

    /** Whether a URL points at a server this admin panel administers, judged
     *  by its host: a known server address, or a subdomain of a known domain
     *  that has a home or servers. */
    internal fun ownServerUrl(url: String): Boolean {
        // A URL with no parsable host is never treated as ours.
        val host = org.zalvotix.admin.web.WebMatch.hostOf(url)?.lowercase() ?: return false
        // Every name this device knows a server by...
        val own = servers.toList().flatMap { s ->
            listOfNotNull(s.host, s.privateHost, s.webUrl) + (s.paired?.addresses ?: emptyList())
        }.mapNotNull { a -> (org.zalvotix.admin.web.WebMatch.hostOf(a) ?: a).lowercase().ifBlank { null } }.toSet()
        if (host in own) return true
        // ...and the domains it knows, checked at every level of the host name.
        val parts = host.split('.')
        if (parts.size >= 2) {
            // For host x.y.z this checks x.y.z, then y.z, and never the last label alone. A domain
            // counts only if it has a home or at least one server.
            val underOwnDomain = (0 until parts.size - 1).any { i ->
                runCatching {
                    domains.row(parts.drop(i).joinToString("."))?.let { d ->
                        d.home != null || d.servers.isNotEmpty()
                    }
                }.getOrNull() == true
            }
            if (underOwnDomain) return true
        }
        return false
    }

    /** Open [url] with the system launcher and the browser from settings,
     *  and report the result. */
    fun openSystem(url: String, app: Boolean = false) = report(platform.launcher.openUrl(url, appLike = app, command = settings.browser))

    /** Open [url] as an in-app web tab: beside the terminal on a wide layout,
     *  as a page otherwise. False when it can't be placed here. */
    fun openWebTab(url: String, title: String? = null, show: Boolean = true, owner: String? = null, force: Boolean = false): Boolean {
        // force lets help links open as tabs even where outsideOnComputer would send them out.
        if (!force && outsideOnComputer(url)) return false
        val web = WebTabRules.route(
            url,
            "tabs",
            platform.webTabs.available && platform.webTabs.linksInTabs,
            wide,
            platform.webTabs.linksInPages,
        )
        // The web setting is pinned to "tabs" here, so only platform support and layout decide the
        // route.
        if (web != WebTabRules.Route.TAB) return false
        // The tab is made after the page opens; the page's callbacks reach it through this.
        var holder: TermTab? = null
        // Every callback looks the tab up through holder. Events that arrive before the tab exists
        // are ignored.
        val o = WebOpen(
            title ?: WebTabRules.nameFor(url),
            url,
            null,
            "lp_web",
            onExternal = { u -> openOutside(u) },
            onUrl = { u -> holder?.url = u },
            onPopOut = if (wide) { u ->
                holder?.let { drop(it) }
                // On a wide layout, popping out closes the in-app tab first, so the page is not
                // left open in both places.
                openSystem(u)
            } else null,
            onTitle = { t -> holder?.title = t },
            showBar = !wide,
            onNewWindow = { u -> openUrl(u) },
        )
        // If the platform can't open a session, no tab is created and the caller gets false.
        val session = platform.webTabs.open(o) ?: return false
        // Only wide tabs get an owner: the given owner, else the selected server, else empty.
        // Compact pages always have an empty owner.
        val tab = TermTab(newId(), if (wide) owner ?: selected ?: "" else "", o.title, kind = TabKind.WEB)
        holder = tab
        tab.session = session
        tab.url = url
        tab.site = WebTabRules.nameFor(url)
        tab.filler = fillerFor(session)
        if (wide) {
            terminalTabs.add(tab)
            if (show) {
                screen = Screen.Home
                // The owning server is selected before the tab is activated, so the active tab
                // belongs to the visible server.
                if (tab.serverId.isNotEmpty() && selected != tab.serverId) select(tab.serverId)
                activeTab = tab.id
            }
        } else {
            // The opener records the tab that was current, taken before this page is added.
            tab.opener = currentTab()
            pages.add(tab)
            // Trimming runs right after the add, so the new page counts toward the page limit.
            trimPages()
            if (show) showTab(tab)
        }
        return true
    }
}
