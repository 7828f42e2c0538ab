package org.zalvotix.admin.api

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * Loads editions and keeps what they put on every screen, along with the
 * brand's hidden ids and drawer order.
 */
internal object Extensions {
    /** Range of edition API versions this app accepts. */
    const val apiVersion = 6
    const val minApiVersion = 1

    val pages = mutableStateListOf<ExtPage>()
    val serverTabs = mutableStateListOf<ExtServerTab>()
    val cards = mutableStateListOf<ExtCard>()
    val settingsSections = mutableStateListOf<ExtSettingsSection>()
    val probes = mutableStateListOf<ExtProbe>()
    val actions = mutableStateListOf<ExtAction>()

    /** Built-in page ids and ext:<pageId> to drop from navigation; brand layer. */
    var hidden: Set<String> by mutableStateOf(emptySet())
        private set
    /** Drawer order by id; unmentioned pages follow. Brand layer. */
    var order: List<String> by mutableStateOf(emptyList())
        private set

    /** Messages about editions or parts of them that were refused or ignored. */
    val problems = mutableListOf<String>()

    /** True while no edition added anything and no brand hides or orders pages. */
    val isStock: Boolean
        get() = pages.isEmpty() && serverTabs.isEmpty() && cards.isEmpty() &&
            settingsSections.isEmpty() && probes.isEmpty() && actions.isEmpty() &&
            hidden.isEmpty() && order.isEmpty()

    /**
     * Registers an edition, or registers nothing: if registering fails, whatever
     * the edition added is rolled back and the reason is kept in [problems].
     */
    fun install(e: Edition): Boolean {
        // Accepts versions 1 through 6; any other version is refused before register() runs, so
        // nothing needs undoing.
        if (e.apiVersion !in 1..apiVersion) {
            problems += "The edition was written for edition API ${e.apiVersion}; this app has API $minApiVersion to $apiVersion. It was not loaded."
            return false
        }

        // Copies taken before register() so that a throw from register, dedupe or checkActions
        // puts every list back as it was; problems, hidden and order are not rolled back.
        val p0 = pages.toList(); val t0 = serverTabs.toList(); val c0 = cards.toList()
        val s0 = settingsSections.toList(); val r0 = probes.toList(); val a0 = actions.toList()
        try {
            e.register()
            dedupe()
            checkActions()
            return true
        } catch (t: Throwable) {
            pages.clear(); pages.addAll(p0)
            serverTabs.clear(); serverTabs.addAll(t0)
            cards.clear(); cards.addAll(c0)
            settingsSections.clear(); settingsSections.addAll(s0)
            probes.clear(); probes.addAll(r0)
            actions.clear(); actions.addAll(a0)
            // Falls back to the exception's class name when it has no message.
            problems += "The edition could not be loaded: ${t.message ?: t::class.simpleName}"
            return false
        }
    }

    private fun <T> MutableList<T>.dedupeIn(id: (T) -> String, kind: String) {
        val seen = HashSet<String>(); var dropped = 0; var i = 0
        while (i < size) {
            // The first entry with an id wins. On removal i stays put because the next item shifts
            // into slot i. Ids a, b, a become a, b.
            if (seen.add(id(this[i]))) i++ else { removeAt(i); dropped++ }
        }
        // One message per kind, however many entries were dropped.
        if (dropped > 0) problems += "Two $kind share an id; the later one was ignored."
    }

    private fun dedupe() {
        pages.dedupeIn({ it.id }, "pages")
        serverTabs.dedupeIn({ it.id }, "server tabs")
        cards.dedupeIn({ it.id }, "cards")
        settingsSections.dedupeIn({ it.id }, "settings sections")
        probes.dedupeIn({ it.id }, "probes")
        actions.dedupeIn({ it.id }, "actions")
    }

    private fun checkActions() {
        // Runs after dedupe, so only the kept actions count. An unknown action name is reported,
        // not thrown, so the edition still loads.
        val known = actions.map { it.id }.toSet()
        (serverTabs.flatMap { it.actions } + cards.flatMap { it.actions })
            .filter { it !in known }.distinct()
            .forEach { problems += "A tab or card names the action '$it', which is not registered; it shows no button." }
    }

    fun action(id: String) = actions.firstOrNull { it.id == id }

    /** Ids that can never be hidden. */
    private val NEVER_HIDDEN = setOf("overview", "settings")

    /** Applies the brand's comma-separated hide and order lists. Returns the ids that are not known. */
    fun applyBrand(hide: String, order: String): List<String> {
        val h = split(hide)
        val o = split(order)
        // Each unknown id is reported once, even if it appears in both lists.
        val unknown = (h + o).distinct().filterNot(::known)
        // overview and settings are removed here, after the unknown check, so hiding them is
        // ignored without a report.
        hidden = h.filter { it !in NEVER_HIDDEN }.toSet()
        this.order = o
        return unknown
    }

    private fun split(s: String): List<String> =
        s.split(',').map { it.trim() }.filter { it.isNotEmpty() }

    /** ext:* may be loaded later; built-ins must exist now or the brand author mistyped. */
    private fun known(id: String) = id.startsWith("ext:") || id in BuiltIn.ids

    fun isHidden(id: String) = id in hidden
    /**
     * Extension pages are hidden under the ext: prefix, matching the brand's ext:<pageId> form.
     */
    fun isExtHidden(extId: String) = "ext:$extId" in hidden

    /** Stable sort by brand order; unmentioned items follow, in their original order. */
    fun <T> ordered(items: List<T>, id: (T) -> String): List<T> {
        if (order.isEmpty()) return items
        // sortedBy is stable, so unmentioned items keep their relative order at the end. With
        // order b, a the items a, c, b become b, a, c.
        return items.sortedBy { x -> order.indexOf(id(x)).let { if (it < 0) Int.MAX_VALUE else it } }
    }

    /** Clears everything registered, the brand layer and the problems. */
    fun reset() {
        pages.clear(); serverTabs.clear(); cards.clear(); settingsSections.clear(); probes.clear(); actions.clear()
        hidden = emptySet(); order = emptyList()
        problems.clear()
    }
}

/** Pattern every extension id must match. */
internal val ID_RULE = Regex("[a-z0-9][a-z0-9-]{0,39}")

/** Rejects an id that is not a lowercase word of up to 40 characters. */
internal fun checkId(kind: String, id: String) =
    require(ID_RULE.matches(id)) { "$kind id '$id' must be 1 to 40 lowercase letters, digits and dashes" }
