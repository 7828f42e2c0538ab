package org.zalvotix.admin.ui

import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.model.Server

/**
 * The web links a server offers.
 *
 * An app's admin panel is reached through the address its tile already
 * carries, with the standard admin path for each known app added on as a
 * simple suffix.
 */
internal object WebLinks {

    /**
     * The standard path each known app keeps its admin panel under.
     */
    private val adminPaths = mapOf(
        "forgejo" to "/-/admin",
        "gitea" to "/-/admin",
        "nextcloud" to "/settings/admin",
        "adguard" to "/#settings",
        "vaultwarden" to "/admin",
        "stalwart" to "/manage",
        "jellyfin" to "/web/#/dashboard",
        "immich" to "/admin",
        "homeassistant" to "/config/dashboard",
        "audiobookshelf" to "/config",
    )

    /**
     * The panel button, or null where the server has none. Not offered on
     * member servers or on configured backup servers; an unpaired server
     * must be marked as running Libre Portal and have a web address.
     */
    fun panel(c: Controller, s: Server, path: String): (() -> Unit)? =
        if (s.paired?.isMember != true && !c.backupServers.isBackupServer(s) &&
            (s.paired != null || (s.runsZalvoTix == true && !s.webUrl.isNullOrBlank()))
        ) {
            { c.openPanel(s, path) }
        } else null

    /**
     * The backup server panel button, or null where it does not belong:
     * shown only on a configured backup server that the tool can reach
     * over SSH.
     */
    fun backupServer(c: Controller, s: Server, path: String): (() -> Unit)? =
        if (c.backupServers.isBackupServer(s) && c.hasSsh(s)) {
            { c.openPanel(s, path) }
        } else null

    /**
     * The admin address of an app's own, or null where the app offers none.
     * Only stored addresses with an http or https scheme are used.
     */
    fun appAdmin(c: Controller, s: Server, app: String): String? {
        // Apps without a known admin path get no link, even when the server has a tile for them.
        val path = adminPaths[app] ?: return null
        // Only the first tile for the app on this server counts; no tiles or no matching tile
        // gives null.
        val address = c.pair.tiles[s.id]?.firstOrNull { it.app == app }?.address
            ?: return null
        if (!address.startsWith("https://") && !address.startsWith("http://")) return null
        return address.trimEnd('/') + path
    }
}
