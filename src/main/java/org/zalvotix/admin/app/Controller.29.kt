/*
 * Keeps track of every web page, panel and terminal tab the admin app opens on servers, and
 * decides where each one lives on a wide or narrow screen. openWeb builds an in-app web view with
 * per-server cookies and certificate pins, then files the resulting tab into one of several
 * Compose state collections, so the UI redraws as they change. Phone terminals and tracked remote
 * tasks go into phoneTabs, and task exit codes are reported through job notes that openTaskTab
 * resolves back to a tab. Closing and back navigation use each tab's opener, start flag and
 * session state to choose what is shown next.
 */
package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.newId
import org.zalvotix.admin.platform.Platform
import org.zalvotix.admin.platform.SshAccess
import org.zalvotix.admin.platform.SshCall
import org.zalvotix.admin.platform.SshTo
import org.zalvotix.admin.platform.SshWho
import org.zalvotix.admin.platform.WebOpen
import org.zalvotix.admin.provider.ProviderInfo
import org.zalvotix.admin.web.WebPolicy

/**
 * panelMax caps how many panels one server may hold on the narrow layout; when a new panel would
 * go over it, the oldest is closed.
 */
internal class Controller(
    private val p: Platform,
    private val scope: CoroutineScope,
    private val ssh: SshAccess,
    private val pair: PairHub,
    private val sso: MemberSso,
    private val panelMax: Int,
) {
    /**
     * Tabs of the wide layout; openWeb adds every wide web tab here and openTaskTab finds tabs
     * here by id.
     */
    private val terminalTabs = mutableStateListOf<TermTab>()
    /**
     * Narrow-layout panels in the order they were opened, so the first panel for a server is its
     * oldest.
     */
    private val panels = mutableStateListOf<TermTab>()
    /**
     * At most one parked tab per server, keyed by server id; openWeb drops the old one before
     * storing a new one.
     */
    private val spares = mutableStateMapOf<String, TermTab>()
    /**
     * Narrow-layout web pages that are not panels; trimPages runs after each add.
     */
    private val pages = mutableStateListOf<TermTab>()

    // A web tab on a server: open the site inside the app, or fall back to
    // the system browser. `panel` opens it as a panel, `spare` parks it
    // behind the dashboard, and `show=false` opens it without showing it.
    // Returns true when the page opened in the app.
    fun openWeb(
        s: Server,
        url: String, title: String, script: String? = null,
        panel: Boolean = false, spare: Boolean = false, show: Boolean = true,
        backup: Boolean = false,
    ): Boolean {
        // With no in-app web view, the site goes to the system browser and false tells the caller
        // nothing opened in the app.
        if (!p.webTabs.available) {
            openUrl(url, true)
            return false
        }
        // Set once the tab is built; the callbacks below read it.
        var self: TermTab? = null
        // One cookie jar per server.
        val profile = "lp_${s.id}"
        // Certificates are pinned for the server's web URL, its paired addresses and its panel
        // routes, using the server's own pins plus the paired pins.
        val pins =
            WebPolicy.pinsForOwn(
                listOfNotNull(s.webUrl) + s.paired?.addresses.orEmpty() + pair.panelWays(s),
                s.webPins + s.paired?.pins.orEmpty(),
            )
        // On the wide app, links open in new tabs on the same server.
        val openLinks: ((String) -> Unit)? =
            if (p.webTabs.linksInTabs && wide) ({ u -> openWeb(s, u, u) }) else null
        // A panel on a server paired without membership can sign back in.
        val backHome = if (panel && s.paired?.isMember == false) ({ self?.let { signBackIn(s, it, WebPolicy.origin(url)) } ?: Unit }) else null
        val viewer =
            WebOpen(
                title, url, script,
                profile, pins,
                { t -> p.log("web ${s.name}: $t") },
                { _ -> p.log("web: signed in") },
                { origin, fp -> p.log("web ${s.name}: unpinned certificate at $origin ($fp)") },
                { u ->
                    self?.let { t ->
                        if (!panel) t.url = u
                        // start is true only while the page is back at the URL it opened with:
                        // opened at A, moved to B gives false, back at A gives true again; webBack
                        // reads it.
                        t.start = u == url
                    }
                },
                backHome, openLinks,
                { t -> if (!panel && !backup) self?.title = t },
                onOpenScope = { u -> openUrl(u) },
                onOfficialWindow = { u -> openWeb(s, u, u) },
            )
        // A null view also falls back to the browser, this time without the app flag.
        val v = p.webTabs.open(viewer)
        if (v == null) {
            openUrl(url)
            return false
        }
        // The tab is built only after the view exists, so callbacks that fire before self is set
        // do nothing.
        val tab = TermTab(newId(), s.id, title, kind = TabKind.WEB)
        self = tab
        tab.session = v
        tab.panel = panel
        tab.backup = backup
        // Backup tabs get no site name; other tabs take one from the URL's origin when it has one.
        tab.site = if (backup) null else WebPolicy.origin(url)?.let { u -> WebTabRules.nameFor(u) }
        if (!panel && !backup) {
            // Only ordinary pages get a sign-in gate and a form filler, and the filler stays quiet
            // through that gate.
            val gate = sso.gateFor(s, v, url)
            tab.gate = gate
            tab.filler = fillerFor(v) { n -> gate.quiet(n) }
        }
        // Panels never record a URL, which is why isDashboardPage can never match one.
        if (!panel) tab.url = url
        // A spare request only parks the tab on a narrow screen; on a wide screen it goes into
        // terminalTabs like any other tab.
        when {
            spare && !wide -> {
                tab.place = "Dashboard"
                dropSpare(s.id)
                spares[s.id] = tab
            }
            wide -> {
                terminalTabs.add(tab)
                if (show) {
                    screen = Screen.Home
                    select(s.id)
                    setActiveTab(tab.id)
                }
            }
            else -> {
                // Pages remember the tab that was current when they opened, so closeWebPage can
                // return to it; panels have no opener.
                tab.opener =
                    if (panel) {
                        null
                    } else {
                        currentTab()
                    }
                // At most panelMax panels per server: the oldest one gives way.
                if (panel) {
                    // With panelMax 2 and two panels already open for this server, the first of
                    // them is closed before the new one is added.
                    val old = panels.filter { it.serverId == s.id }
                    if (old.size >= panelMax) closePanel(old.first())
                    panels.add(tab)
                    warmSpare(s)
                } else {
                    pages.add(tab)
                    trimPages()
                }
                if (show) showTab(tab)
            }
        }
        return true
    }

    // Signs a panel back in to the server's site; one attempt at a time per tab.
    private fun signBackIn(
        s: Server,
        tab: TermTab,
        address: String?,
    ) {
        // The flag keeps a second tap from starting another attempt while one is running; a tab
        // without a session is skipped.
        if (tab.resigning || tab.session == null) return
        tab.resigning = true
        scope.launch {
            try {
                val session = tab.session ?: return@launch
                // The address is the origin of the panel's first URL, else the tab's current URL;
                // if both are null no new gate is made, and finally clears the flag on every path.
                tab.gate = sso.gateFor(s, session, address ?: tab.url ?: return@launch)
            } finally {
                tab.resigning = false
            }
        }
    }

    var termPage: TermTab? by mutableStateOf(null) // the phone's open terminal page

    // The phone's terminal tabs: bare terminals and the tasks you've run.
    val phoneTabs = mutableStateListOf<TermTab>()

    fun openTab(tab: TermTab) = showTab(tab)

    /**
     * Counts only task tabs whose status is still RUNNING, not bare terminals.
     */
    fun tasksRunning() = phoneTabs.count { it.task && it.status == TabStatus.RUNNING }

    fun tasksUnseen(): List<TermTab> = phoneTabs.filter { it.task && it.unseen }

    // A login shell on the server. An open terminal to it is reused unless
    // `newTab` asks for a fresh one.
    fun phoneTerminal(s: Server, newTab: Boolean = false) {
        val mine = phoneTabs.filter { tt -> tt.serverId == s.id }
        if (!newTab && mine.isNotEmpty()) {
            // Reuses the terminal page already showing for this server, otherwise this server's
            // newest tab.
            openTab(termPage?.takeIf { it.serverId == s.id } ?: mine.last())
            return
        }
        // The tab is titled with the SSH user, or root when that is blank.
        val tab = TermTab(newId(), s.id, s.sshUser.ifBlank { "root" })
        val session =
            ssh.openDriven(
                s.name,
                SshCall(SshTo.OfServer(s), SshWho.Login, // a real login shell
                    "exec \"\${SHELL:-/bin/sh}\" -l", null, 0, true), {}) { code -> tab.code = code }
        // When no session can be opened, the user is told so and the function returns without
        // adding the tab.
        tab.session = session ?: return say("A terminal can't be opened to ${s.name} from here.", true)
        phoneTabs.add(tab)
        showTab(tab)
    }

    // Start a tracked remote command and hand it back as a tab.
    private fun phoneRun(
        s: Server,
        title: String,
        remote: String,
        show: Boolean = true,
        onDone: ((Int) -> Unit)? = null,
    ): Boolean {
        val tab = TermTab(newId(), s.id, title, task = true)
        val session =
            ssh.openDriven(
                title, SshCall(SshTo.OfServer(s), SshWho.Login, remote, null, 0, true),
                {}, { code ->
                tab.code = code
                onDone?.invoke(code)
                p.log("task ${s.name}: " + (if (code == 0) "done" else "failed ($code)") + ": $title")
                // Tap the note to come back to what it printed.
                jobNote(
                    s,
                    "task:${tab.id}", title,
                    if (code == 0) {
                        "${s.name} finished. Tap to read what it printed."
                    } else {
                        "${s.name} stopped working on that ($code). Tap to read what it printed."
                    },
                    true, tapId = tab.id,
                )
            })
        // No session means nothing was started, so no note is posted and false is returned.
        if (session == null) {
            say("Couldn't reach ${s.name} to run that.", true)
            return false
        }
        tab.session = session
        p.log("task ${s.name}: started $title")
        jobNote(s, "task:${tab.id}", "$title on ${s.name}", "Running. Tap to watch it.", true, tapId = tab.id)
        phoneTabs.add(tab)
        if (show) showTab(tab)
        return true
    }

    // Opens what a job note points at: a server, a phone tab or a terminal tab.
    fun openTaskTab(tabId: String) {
        // Note ids with the server prefix point at a server, not a tab.
        if (tabId.startsWith("server:")) {
            focus(tabId.removePrefix("server:"))
            return
        }
        // Phone tabs are searched first, then the wide layout's tabs; an id found in neither does
        // nothing.
        val terminal = phoneTabs.firstOrNull { it.id == tabId }
        if (terminal != null) {
            screen = Screen.Home
            select(terminal.serverId)
            openTab(terminal)
            return
        }
        val web = terminalTabs.firstOrNull { it.id == tabId }
        if (web != null) {
            screen = Screen.Home
            select(web.serverId)
            setActiveTab(web.id)
        }
    }

    fun closeTerminalPage() {
        termPage = null
    }

    fun closePhoneTab(tab: TermTab) {
        tab.session?.close()
        phoneTabs.remove(tab)
        // If the closed tab was showing, the page moves to the newest remaining tab on the same
        // server, or to none.
        if (termPage === tab) termPage = phoneTabs.lastOrNull { it.serverId == tab.serverId }
    }

    // A provider's guided admin site, opened from its entry; it isn't tied to a server.
    fun openGuidedPage(info: ProviderInfo): Boolean {
        // A provider without a guided site opens nothing and returns false.
        val g =
            info.guided ?: return false
        if (!p.webTabs.available) {
            openUrl(g.url, app = true)
            return false
        }
        val viewer =
            WebOpen(
                info.name,
                g.url, null, profile = "lp_provider_${info.id}", onSignIn = { _ -> p.log("web: signed in") },
                onOpenScope = { u -> openUrl(u) })
        val v = p.webTabs.open(viewer)
        if (v == null) {
            openUrl(g.url)
            return false
        }
        // The empty server id marks a tab that belongs to no server.
        val tab = TermTab(newId(), "", info.name) // no server to tie it to
        tab.session = v
        tab.guide = g.overlay
        showTab(tab)
        return true
    }

    fun closeWebPage() {
        val t = webPage ?: return
        // The opener is returned to only if it is still open and is not the page itself.
        val back = t.opener?.takeIf { it !== t && isOpen(it) }
        webPage = null
        // A panel stays open while its session is alive.
        if (panels.contains(t)) {
            // A panel whose session is null counts as dead and is dropped.
            val dead = t.session?.failed ?: true
            if (dead) drop(t)
        } else {
            drop(t)
        }
        // With no opener to return to, back is null and nothing is shown.
        showTab(back)
    }

    // Close the page and go back to the home screen.
    fun closeWebPageToHome() {
        closeWebPage()
        showTab(null)
        screen = Screen.Home
    }

    // Is this page one of the server dashboards, rather than a site reached
    // from one? A panel is never a dashboard.
    fun isDashboardPage(t: TermTab) =
        !t.panel && t.url?.let { u -> pair.allDashboards().any { it.dash.url == u }
        } ?: false

    // System back inside the open site: page history first, then close the
    // page - except a start page on a narrow screen, where back leaves the
    // overlay and this returns false.
    fun webBack(): Boolean {
        // With no web page open there is nothing to go back from, and true is returned.
        val w = webPage ?: return true
        // Page history wins first, when the session can go back.
        if (w.session?.back() == true) return true
        if (w.start && !wide) return false
        closeWebPage()
        return true
    }

}
