/*
 * Controller tracks the open tabs (server panels, pages, phone tabs and wide-screen terminal tabs)
 * and decides which one is on screen through the webPage, termPage and activeTab slots. showTab is
 * the one place those slots change, and it lets the page being left go through leave first. drop
 * and closePanel close a tab's session and, once a server has no panels left, drop its spare.
 * panelOf picks a server's panel, preferring the one on screen and then the latest time in
 * panelUsed. Background work runs on one supervisor scope, which PairHub shares.
 */
package org.zalvotix.admin.app

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.Platform
import org.zalvotix.admin.platform.WebOpen
import org.zalvotix.admin.web.WebPolicy

class Controller(private val platform: Platform) {

    companion object {
        // Whether a JSON body carries any of the keys a ZalvoTix server answers with.
        fun looksLikeZalvoTix(body: String): Boolean = try {
            // Malformed text makes parseToJsonElement throw, and a top-level array or primitive
            // makes jsonObject throw, so both return false; for example "[1]" gives false and
            // {"accent":1} gives true.
            val o = Json.parseToJsonElement(body).jsonObject
            "etag" in o || "hostedWith" in o || "accent" in o
        } catch (e: Exception) {
            false
        }
    }

    // Runs this controller's background work.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    private val pair: PairHub = PairHub(platform, scope)

    // ===== Panels ===================================================================================

    // When each panel was last shown, so the most recent one can be picked.
    private val panelUsed = mutableStateMapOf<String, Long>()
    /**
     * Returns null when the server has no panels, and a panel missing from panelUsed counts as 0,
     * so any timed panel beats it.
     */
    private fun panelOf(serverId: String): TermTab? {
        // First the panel on screen, if it belongs to this server.
        (webPage?.takeIf { it.serverId == serverId && it in panels })?.let { return it }
        // Else the server's most recently used panel.
        return panels.filter { it.serverId == serverId }
            .maxByOrNull { panelUsed[it.id] ?: 0L }
    }

    private fun dropPanels(serverId: String) {
        // filter builds a copy, so removing from panels inside forEach is allowed, and runCatching
        // keeps a failing close from stopping removal.
        panels.filter { it.serverId == serverId }.forEach {
            runCatching { it.session?.close() }
            panels.remove(it)
        }
        dropSpare(serverId)
    }

    private fun leave(t: TermTab?) {
        if (t == null) return
        // A kept panel or page whose session still works stays open in the background.
        if ((t in panels || t in pages) && t.session?.failed == false) return
        runCatching { t.session?.close() }
        panels.remove(t); pages.remove(t)
    }

    /**
     * The tab is added only when absent, so panels holds no duplicates.
     */
    fun showPanel(tab: TermTab) { if (tab !in panels) panels += tab; panelUsed[tab.id] = cNow(); showTab(tab) }

    fun closePanel(tab: TermTab) {
        runCatching { tab.session?.close() }
        panels.remove(tab)
        // Focus falls back to the server's last remaining panel, or to null when it has none.
        if (webPage === tab) webPage = panels.lastOrNull { it.serverId == tab.serverId }
        if (panels.none { it.serverId == tab.serverId }) dropSpare(tab.serverId)
    }

    val pages: SnapshotStateList<TermTab> = mutableStateListOf()

    // Closes the oldest pages past the limit, never the one on screen.
    private fun trimPages() {
        while (pages.size > pageMax) {
            // null means every remaining page is the one on screen, so the loop stops rather than
            // closing it. With pageMax 3 and five pages where the second is shown, the first and
            // third are closed.
            val old = pages.firstOrNull { it !== webPage } ?: return
            runCatching { old.session?.close() }
            pages.remove(old)
        }
    }

    private fun cNow(): Long = platform.now().toLong()

    // ===== Tabs =====================================================================================

    // On a wide screen the terminal tabs stand in for the panels and pages.
    fun openTabs(): List<TermTab> =
        (if (wide) terminalTabs + phoneTabs else panels + pages + phoneTabs).sortedBy { it.serverId }

    fun isOpen(tab: TermTab): Boolean = tab in panels || tab in pages || tab in phoneTabs || tab in terminalTabs

    /**
     * A page with a guide never counts as current, and terminal tabs count only on a wide screen.
     */
    fun currentTab(): TermTab? = termPage ?: webPage?.takeIf { it.guide == null }
        ?: if (wide) terminalTabs.firstOrNull { it.id == activeTab } else null

    fun isCurrent(tab: TermTab?): Boolean = currentTab() === tab

    // The one way to show a tab, so the page and terminal slots stay in step. The page being left
    // is let go first.
    fun showTab(tab: TermTab?) {
        // leave runs before the slots change, while the old page is still known.
        webPage?.let { if (it !== tab) leave(it) }
        when {
            tab == null -> { webPage = null; termPage = null; if (wide) activeTab = null }
            tab in terminalTabs -> { webPage = null; termPage = null; activeTab = tab.id }
            // Showing a phone tab marks it seen.
            tab in phoneTabs -> { tab.unseen = false; webPage = null; termPage = tab }
            else -> { termPage = null; webPage = tab; if (tab in panels) panelUsed[tab.id] = cNow() }
        }
    }

    // Closes a tab of any kind together with its session and clears it from the slots that showed it.
    private fun drop(tab: TermTab) {
        runCatching { tab.session?.close() }
        panels.remove(tab); pages.remove(tab); phoneTabs.remove(tab)
        // activeTab is cleared only when it pointed at this tab.
        if (tab in terminalTabs) { terminalTabs.remove(tab); if (activeTab == tab.id) activeTab = null }
        if (webPage === tab) webPage = null
        if (termPage === tab) termPage = null
        // When the tab's server has no panels left, its spare goes too.
        if (tab.serverId.isNotEmpty() && panels.none { it.serverId == tab.serverId }) dropSpare(tab.serverId)
    }

    // Closes any tab; terminal tabs go through closeTab. If the tab was on screen, its opener is shown
    // next when it is still open.
    fun closeAnyTab(tab: TermTab) {
        // Terminal tabs return here, so the rest handles only the other kinds.
        if (tab in terminalTabs) { closeTab(tab.id); return }
        // This is taken before drop because drop clears the slots, after which isCurrent would be
        // false.
        val wasHere = isCurrent(tab)
        // back must be another tab that is still open; otherwise it is null and showTab(null)
        // leaves the screen empty.
        val back = tab.opener?.takeIf { it !== tab && isOpen(it) }
        drop(tab)
        if (wasHere) showTab(back)
    }

    // Drops every tab in among except keep; with no keep, nothing is left on screen.
    fun closeOtherTabs(keep: TermTab?, among: List<TermTab> = openTabs()) {
        // The copy lets among be a live list such as panels while drop removes from it.
        among.toList().forEach { if (it !== keep) drop(it) }
        if (keep == null) showTab(null)
    }

    // A short label for where a page path points.
    internal fun placeOf(path: String): String {
        // For "/users/42?x=1" the words are users and 42, so the result is Person;
        // "/projects/abc12345ef" is named from projects; a lone "42" gives Page.
        val trimmed = path.substringBefore('#').substringBefore('?').trim('/')
        val words = trimmed.split('/').filter { it.isNotBlank() }
        return when {
            words.isEmpty() || words[0] == "dashboard" -> "Dashboard"
            words[0] == "apps" -> "Apps"
            words[0] == "tasks" -> "Tasks"
            // /app/<slug> is named by its slug.
            words[0] == "app" && words.size > 1 -> placeOfNice(words[1])
            // The last part is an ID, so name the page by the part before it, if there is one.
            idLike(words.last()) -> when {
                // An ID under users/people/person is a person's page.
                words.size > 1 && words[words.size - 2] in setOf("users", "people", "person") -> "Person"
                words.size > 1 -> placeOfNice(words[words.size - 2])
                else -> "Page"
            }
            else -> placeOfNice(words.last())
        }
    }

    // True for an ID-shaped word: digits with an optional short prefix, or a long hex run.
    internal fun idLike(w: String): Boolean =
        w.any { it.isDigit() } &&
            (Regex("^([a-z]{1,3}[_-])?\\d+$", RegexOption.IGNORE_CASE).matches(w) ||
                Regex("^[0-9a-f]{8,}$", RegexOption.IGNORE_CASE).matches(w))

    /**
     * headingOf runs on the background scope, and then is called there only for a non-null
     * heading.
     */
    private fun headingName(t: TermTab, then: (String) -> Unit) {
        scope.launch {
            headingOf(t)?.let(then)
        }
    }

    // Opens the server's sign-in page in a web tab, trusting only the server's own addresses and pins.
    internal fun openSsoPage(s: Server, url: String): SsoPage? {
        // Returns null when web tabs are not available or when open returns no session.
        if (!platform.webTabs.available) return null
        // In the pin map the paired pins come second, so they win on a shared key.
        val o = WebOpen(
            "Sign-in", url, null, "lp_" + s.id,
            WebPolicy.pinsForOwn(
                listOfNotNull(s.webUrl) + (s.paired?.addresses ?: emptyList()) + pair.panelWays(s),
                s.webPins + (s.paired?.pins ?: emptyMap()),
            ),
            null, { onSsoPageText(it) }, null, null, null, null, null, false, null,
            { m -> onSsoPageMessage(s, m) },
        )
        val session = platform.webTabs.open(o) ?: return null
        // The session is wrapped so callers can only close it.
        return object : SsoPage {
            override fun close() {
                session.close()
            }
        }
    }

    /**
     * For the server id abc this gives lp.resume.abc.
     */
    fun resumeKey(serverId: String): String = "lp.resume.$serverId"
}
