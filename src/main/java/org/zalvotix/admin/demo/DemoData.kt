package org.zalvotix.admin.demo

import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.desktop.loadLibrary
import org.zalvotix.admin.model.Library
import org.zalvotix.admin.model.ManagedDomain
import org.zalvotix.admin.model.Provider
import org.zalvotix.admin.model.ProviderAccount
import org.zalvotix.admin.model.ProviderType
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.Settings
import org.zalvotix.admin.model.appJson

/**
 * The one invented library a demo run shows: a few servers, the companies they are rented from
 * and the domains they serve. Nothing here is real: the addresses are from the documentation
 * ranges and the names are under example.org and example.net.
 */
object DemoData {

    /** The OVH account the home server is rented under. */
    private val ovh = ProviderAccount("ovh-demo", "Home", ProviderType.OVH, "eu")

    private val servers = listOf(
        // The same server the install tour (InstallerDemo) talks about.
        Server(
            "demo", "Home server", icon = "home", colour = "cyan", group = "Home",
            notes = "Photos, files and the family calendar.",
            host = "203.0.113.20",
            provider = Provider(ProviderType.OVH, accountId = ovh.id, serviceName = "vps-demo"),
        ),
        Server(
            "shop", "Web shop", icon = "globe", colour = "violet", group = "Work",
            host = "198.51.100.14", webUrl = "https://shop.example.org",
            provider = Provider(ProviderType.HETZNER, serviceName = "shop-1"),
        ),
        Server(
            "mail", "Mail", icon = "shield", colour = "green", group = "Work",
            host = "198.51.100.25", sshPort = 2222,
            provider = Provider(ProviderType.HETZNER, serviceName = "mail-1"),
        ),
        Server(
            "backup", "Backups", icon = "drive", colour = "amber", group = "Home",
            notes = "Keeps a copy of the other three.",
            host = "192.0.2.40",
        ),
    )

    /** How each server answers in the invented world; nothing is probed in a demo. */
    private val reach = mapOf(
        "demo" to Reach.ONLINE,
        "shop" to Reach.ONLINE,
        "mail" to Reach.ONLINE,
        "backup" to Reach.UNREACHABLE,
    )

    private val settings = Settings(
        // Past the welcome, the tour and the terms, so the demo opens on the servers.
        firstRunDone = true,
        introDone = true,
        termsAccepted = 1,
        libreVpnSkipped = true,
        providerIds = listOf("hetzner-cloud", "desec"),
        domains = listOf(
            ManagedDomain("example.org", dnsProvider = "deSEC", registrar = "Example Registrar",
                mail = true, mailServerId = "mail", serverIds = listOf("shop")),
            ManagedDomain("example.net", dnsProvider = "deSEC", registrar = "Example Registrar",
                serverIds = listOf("demo")),
        ),
        domainServers = mapOf("example.org" to "shop", "example.net" to "demo"),
    )

    private val library = Library(servers = servers, accounts = listOf(ovh), settings = settings)

    /** The library as the controller saves it: appJson-encoded [Library]. */
    fun libraryJson(): String = appJson.encodeToString(Library.serializer(), library)

    /**
     * Loads the library from the demo's storage the way the live start loads the saved one, and
     * sets the servers' reach, which no check will ever change in a demo.
     */
    fun seed(controller: Controller) {
        controller.loadLibrary()
        for (s in controller.servers) reach[s.id]?.let { controller.reach[s.id] = it }
    }
}
