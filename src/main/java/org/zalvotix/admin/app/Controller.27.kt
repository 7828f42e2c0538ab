/*
 * Holds the Compose-observable state for servers and their tabs, and decides when tabs are opened,
 * cycled, closed, saved and restored. Open tabs are split across terminalTabs, panels and pages,
 * and spares holds tabs opened in advance for each server id. Saving and restoring go through the
 * "open-tabs.json" cache entry. restoreTabs must run first, because rememberTabs writes nothing
 * until it has. trustCert stores a confirmed certificate fingerprint on the server, then closes
 * that server's pages and opens its panel again.
 */
package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import java.util.Locale
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.appJson
import org.zalvotix.admin.platform.Platform

class Controller(
    private val p: Platform,
    private val scope: CoroutineScope,
) {
    val servers = mutableStateListOf<Server>()
    /** Live terminal tabs, shared across servers. */
    val terminalTabs = mutableStateListOf<TermTab>()
    var newTabAsk by mutableStateOf(false)
    /** Set once restoreTabs has run; until then rememberTabs writes nothing. */
    private var tabsRestored = false
    /** A certificate the user is asked to trust, or null. */
    var certAsk by mutableStateOf<CertAsk?>(null)
    var webPage by mutableStateOf<TermTab?>(null)
    val panels = mutableStateListOf<TermTab>()
    /** Pre-opened tabs, keyed by server id. */
    val spares = mutableStateMapOf<String, TermTab>()
    /**
     * Wait before warmSpare opens a spare; at zero the launched coroutine only yields before
     * checking spares.
     */
    internal var spareDelayMs: Long = 0L
    val pages = mutableStateListOf<TermTab>()

    class CertAsk(
        val serverId: String,
        val origin: String,
        val fingerprint: String,
        val changed: Boolean,
    )

    companion object {
        /** True when the body is a JSON object with one of ZalvoTix's keys. */
        fun looksLikeZalvoTix(body: String): Boolean = try {
            // A body that isn't a JSON object, such as "[]" or invalid text, throws here and ends
            // up as false.
            val o = Json.parseToJsonElement(body).jsonObject
            o.containsKey("etag") || o.containsKey("hostedWith") || o.containsKey("accent")
        } catch (e: Exception) {
            false
        }
    }

    /** Moves the active tab by [delta]; null in the list stands for the page tab. */
    fun cycleTab(delta: Int) {
        if (!wide) return
        setTermPage(null)
        // The list has null first, then the tab ids, so tabs a and b give [null, a, b] and the
        // cycle passes through the page tab.
        activeTab = WebTabRules.cycle(listOf(null) + tabsFor(selected).map { it.id }, activeTab, delta)
    }

    fun tabsFor(serverId: String?): List<TermTab> =
        openTabs().filter { it.serverId == (serverId ?: "") }

    fun paneTabs(): List<TermTab> =
        if (wide && screen == Screen.Home) selected?.let { tabsFor(it) } ?: emptyList()
        else emptyList()

    fun paneTab(): TermTab? =
        if (wide && screen == Screen.Home) terminalTabs.firstOrNull { it.id == activeTab && it.serverId == selected }
        else null

    fun closeActiveTab() {
        activeTab?.let { closeTab(it) }
    }

    fun tabsShown(): Boolean =
        wide && (terminalTabs.isNotEmpty() || p.terminals.available || p.webTabs.linksInTabs)

    fun restoreTabs() {
        if (tabsRestored) return
        // The flag is set before the read, so a failed or empty read still allows later writes and
        // a second call does nothing.
        tabsRestored = true
        val saved = runCatching {
            p.cache.read("open-tabs.json")?.let { appJson.decodeFromString(SavedTabs.serializer(), it) }
        }.getOrNull()?.tabs ?: emptyList()
        if (saved.isNotEmpty() && p.webTabs.available && p.webTabs.linksInTabs) {
            scope.launch {
                for (tab in saved) {
                    // Uses serverId and falls back to webServer, skipping entries that have
                    // neither. URL tabs therefore come back as their server's panel, not as their
                    // saved URL.
                    val id = tab.serverId ?: tab.webServer ?: continue
                    // Ids of servers that no longer exist are ignored.
                    servers.firstOrNull { it.id == id }?.let { openPanel(it) }
                }
            }
        }
    }

    /**
     * Counts tabs in all three lists; spares are not included.
     */
    internal fun webTabCount(): Int = terminalTabs.size + panels.size + pages.size

    /** Web tabs to persist: panels and backups by server and path, others by a savable URL. */
    fun savedTabs(): SavedTabs = SavedTabs(
        (terminalTabs + panels + pages)
            .filter { it.kind == TabKind.WEB && it.guide == null }
            .sortedBy { it.createdAt }
            .mapNotNull { t ->
                if (!t.panel && !t.backup) {
                    // URLs for which savable returns null are left out, and an empty serverId is
                    // stored as a null webServer.
                    WebTabRules.savable(t.url)?.let {
                        SavedTab(url = it, title = t.title, webServer = t.serverId.ifEmpty { null })
                    }
                } else {
                    SavedTab(title = t.title, serverId = t.serverId, path = t.lastPath)
                }
            }
    )

    fun rememberTabs() {
        if (!tabsRestored) return
        // Write failures are ignored.
        runCatching {
            p.cache.write("open-tabs.json", appJson.encodeToString(SavedTabs.serializer(), savedTabs()))
        }
    }

    /** Pins the asked fingerprint for its origin, then reopens the server's pages fresh. */
    fun trustCert(a: CertAsk) {
        val i = servers.indexOfFirst { it.id == a.serverId }
        if (i >= 0) {
            val s = servers[i]
            // Paired servers keep pins inside paired and others in webPins. Adding a pin for an
            // existing origin replaces the old fingerprint.
            servers[i] = if (s.paired != null) {
                // Lowercasing with Locale.ROOT gives the same key for a fingerprint whatever the
                // device locale is.
                s.copy(paired = s.paired.copy(pins = s.paired.pins + (a.origin to a.fingerprint.lowercase(Locale.ROOT))))
            } else {
                s.copy(webPins = s.webPins + (a.origin to a.fingerprint.lowercase(Locale.ROOT)))
            }
            save()
        }
        // The prompt is cleared even when the server is no longer in the list.
        certAsk = null
        if (webPage?.serverId == a.serverId) webPage = null
        // The loop runs over a filtered copy, so removing items from pages does not disturb it.
        pages.filter { it.serverId == a.serverId }.forEach {
            runCatching { it.session?.close() }
            pages.remove(it)
        }
        dropPanels(a.serverId)
        // Looks the server up again so the panel gets the copy that holds the new pin.
        servers.firstOrNull { it.id == a.serverId }?.let { openPanel(it) }
    }

    private fun warmSpare(s: Server) {
        // Spares are only warmed on narrow layouts.
        if (wide) return
        scope.launch {
            delay(spareDelayMs)
            // Checks again after the delay, so a spare that appeared in the meantime is not opened
            // twice.
            if (s.id !in spares) openPanel(s)
        }
    }

    private fun dropSpare(serverId: String) {
        // Does nothing when no spare exists, and an error while closing is ignored after the spare
        // has been removed.
        spares.remove(serverId)?.let {
            runCatching { it.session?.close() }
        }
    }
}
