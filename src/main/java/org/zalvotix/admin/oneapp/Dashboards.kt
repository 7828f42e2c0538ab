package org.zalvotix.admin.oneapp

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.zalvotix.admin.model.Server

/**
 * Dashboard links per server: reading them from an answer, caching them, and
 * deciding which one opens at launch. Pure and Android-free.
 */
object Dashboards {

    // A slug id, and anything URL-shaped a browser will open.
    private val ID = Regex("[a-z0-9_]{1,64}")
    private val URL = Regex("https?://[^\\s/]+([/?#]\\S*)?", RegexOption.IGNORE_CASE)

    // Known icon names: anything else becomes "grid", never rejected.
    private val ICONS = setOf("home", "shield", "globe", "grid")

    /**
     * Reads the `dashboards` array of an answer, dropping malformed entries
     * and duplicate ids. Names lose their control characters and are cut to
     * 60 characters; a blank or missing name falls back to the id.
     */
    fun parse(answer: JsonObject): List<DashboardLink> {
        val items = answer["dashboards"] as? JsonArray ?: return emptyList()
        // Entries keep their order. Of repeated ids the first valid one wins, since distinctBy
        // runs after malformed entries are dropped.
        return items.mapNotNull { el ->
            val o = el as? JsonObject ?: return@mapNotNull null
            // 1 to 64 lowercase letters, digits or underscores, so an id never holds the '/' that
            // key uses as separator.
            val id = o.str("id")?.takeIf { it.matches(ID) } ?: return@mapNotNull null
            val url = o.str("url")?.trim()?.takeIf { it.matches(URL) } ?: return@mapNotNull null
            // Characters below space go before the trim and the 60-character cut, so a name of
            // only newlines falls back to the id.
            val name = o.str("name")?.filter { it >= ' ' }?.trim()?.take(60)?.ifBlank { null } ?: id
            DashboardLink(id = id, name = name, url = url, icon = o.str("icon")?.takeIf { it in ICONS } ?: "grid")
        }.distinctBy { it.id }
    }

    /**
     * "dashy_x" counts as Dashy, "dashyx" does not.
     */
    private fun isDashy(app: String) = app == "dashy" || app.startsWith("dashy_")

    /**
     * For a member, Dashy tiles that are not already listed as dashboards are
     * added as dashboard links (titled "Dashboard" when their title is blank).
     * Otherwise the list is returned unchanged.
     */
    fun forMember(list: AppList, member: Boolean): AppList {
        if (!member) return list
        val reached = list.dashboards.map { it.id }.toSet()
        // A tile whose app is already a listed dashboard id is skipped, so listed entries keep
        // their own name and url.
        val derived = list.tiles.filter { isDashy(it.app) && it.app !in reached }.mapNotNull { t ->
            val url = t.address?.trim()?.takeIf { it.matches(URL) } ?: return@mapNotNull null
            val name = t.title.filter { it >= ' ' }.trim().take(60).ifBlank { null } ?: "Dashboard"
            DashboardLink(id = t.app, name = name, url = url, icon = "grid")
        }
        // With nothing derived the same list object comes back.
        if (derived.isEmpty()) return list
        return AppList(tiles = list.tiles, dashboards = list.dashboards + derived)
    }

    /** The tiles whose app is not one of the given dashboards. */
    fun appsWithout(tiles: List<AppTile>, dashboards: List<DashboardLink>): List<AppTile> =
        if (dashboards.isEmpty()) tiles else tiles.filterNot { it.app in dashboards.map { d -> d.id }.toSet() }

    /** The key of a dashboard on a server: `serverId/dashboardId`. */
    fun key(serverId: String, dashboardId: String): String = "$serverId/$dashboardId"

    /**
     * Every dashboard on every paired, not moved server whose sections include
     * apps (or are not listed at all), as a flat list.
     */
    fun all(
        servers: List<Server>,
        lists: Map<String, List<DashboardLink>>,
        moved: (Server) -> Boolean = { false },
    ): List<DashboardAt> = servers
        .filter { it.paired != null && !moved(it) && ("apps" in (it.paired?.sections ?: emptyList()) || it.paired?.sections.isNullOrEmpty()) }
        .flatMap { s -> lists[s.id].orEmpty().map { d -> DashboardAt(s, d) } }

    /** The dashboard to open when there is a single server and it has exactly one, or null. */
    fun lone(servers: List<Server>, all: List<DashboardAt>): DashboardAt? =
        all.singleOrNull()?.takeIf { servers.size == 1 }

    /** What to do at launch. */
    sealed class Start {
        object Home : Start()
        class Open(val at: DashboardAt) : Start()

        /** Some lists are not fetched yet: wait. */
        object Wait : Start()
    }

    /**
     * @param on          whether this user may open a dashboard at all.
     * @param chosen      a dashboard key chosen earlier, or null.
     * @param lists       the cached lists, by server id. An absent key means
     *                    not fetched yet.
     */
    fun atStart(
        on: Boolean,
        chosen: String?,
        servers: List<Server>,
        lists: Map<String, List<DashboardLink>>,
    ): Start {
        if (!on) return Start.Home
        val paired = servers.filter { it.paired != null }
        if (chosen != null) {
            // The key names its server by prefix; a choice whose server is gone falls home.
            val s = paired.firstOrNull { it.id == chosen.substringBefore('/') } ?: return Start.Home
            // The server is known but its list is not cached yet, so no verdict is possible.
            val list = lists[s.id] ?: return Start.Wait
            // Going through all applies its section filter, so a choice on a server whose sections
            // leave out apps falls home.
            val at = all(listOf(s), mapOf(s.id to list))
                .firstOrNull { key(s.id, it.dash.id) == chosen } ?: return Start.Home
            return Start.Open(at)
        }
        // One unfetched list could add a dashboard, so the lone-dashboard check waits for all of
        // them.
        if (paired.any { lists[it.id] == null }) return Start.Wait
        // Exactly one dashboard opens; none or several go home.
        return all(paired, lists).singleOrNull()?.let { Start.Open(it) } ?: Start.Home
    }

    /** The cache shape: server id -> its dashboard list, as plain JSON. */
    fun encode(lists: Map<String, List<DashboardLink>>): String = buildJsonObject {
        lists.forEach { (serverId, items) ->
            put(serverId, buildJsonObject {
                put("dashboards", JsonArray(items.map { d ->
                    buildJsonObject {
                        put("id", d.id)
                        put("name", d.name)
                        put("url", d.url)
                        put("icon", d.icon)
                    }
                }))
            })
        }
    }.toString()

    /** Reads what [encode] wrote; anything unreadable gives an empty map. */
    fun decode(text: String): Map<String, List<DashboardLink>> {
        val obj = runCatching { Json.parseToJsonElement(text) as? JsonObject }.getOrNull() ?: return emptyMap()
        return obj.mapNotNull { (serverId, value) ->
            val o = value as? JsonObject ?: return@mapNotNull null
            // Each stored entry goes through parse again, so cached entries are checked like a
            // fresh answer.
            serverId to parse(o)
        }.toMap()
    }

    /**
     * Only JSON strings count. A number, boolean or null gives null, so "id": 5 is rejected rather
     * than read as "5".
     */
    private fun JsonObject.str(k: String): String? =
        (this[k] as? JsonPrimitive)?.takeIf { it.isString }?.content

    /** The dashboard with the [chosen] key if there is one; otherwise the lone dashboard, or null. */
    fun startChoice(chosen: String?, all: List<DashboardAt>): DashboardAt? =
        all.firstOrNull { it.key == chosen } ?: all.singleOrNull()
}
