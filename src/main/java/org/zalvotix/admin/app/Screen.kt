package org.zalvotix.admin.app

import org.zalvotix.admin.model.ProviderAccount
import org.zalvotix.admin.model.Server

/**
 * The screens. Screens tied to one server take its `serverId`.
 */
sealed class Screen {
    /**
     * Sealed, so every screen is listed here; an exhaustive when over Screen must gain a branch
     * for each one added.
     */
    object Home : Screen()
    /**
     * The objects are single instances, so comparing them with == or is always works.
     */
    object Dashboard : Screen()   // the Servers tab
    object Dashboards : Screen()   // pick + manage saved admin views
    object Notices : Screen()      // publish / review notices
    object Alerts : Screen()           // alert on/off + this device's push channels

    /**
     * These are plain classes, not data classes, so two instances with equal fields are not ==;
     * match on type and read the field.
     */
    class Edit(val server: Server?) : Screen()

    object ImportSsh : Screen()

    class Rename(val serverId: String) : Screen()
    object Settings : Screen()
    // prefs sub-page
    class SettingsPage(val page: String) : Screen()
    class Account(val account: ProviderAccount?) : Screen()

    object ConnectOvh : Screen()
    object ImportOvh : Screen()
    object Wizard : Screen()

    object Doors : Screen()
    object Providers : Screen()
    class ProviderConnect(val id: String) : Screen()
    class DomainView(val name: String) : Screen()
    /** The part a domain plays. */
    class DomainPart(val name: String, val part: String) : Screen()
    // Move a domain to another provider account.
    class DomainMove(val name: String, val to: String) : Screen()
    object DomainGuide : Screen()
    /** Register a domain from inside the app. */
    object BuyDomain : Screen()
    object Networks : Screen()
    /** The "needs you" list · optionally for one server. */
    class NeedsYou(val serverId: String? = null) : Screen()
    class NetworkView(val id: String) : Screen()
    class ServerNetwork(val serverId: String) : Screen()
    class MoveServer(val serverId: String) : Screen()
    // disaster recovery — restore a server
    class RestoreServer(val serverId: String = "") : Screen()

    class DiskSpace(val serverId: String) : Screen()
    class TidyBackups(val serverId: String) : Screen()
    class DiskGrow(val serverId: String) : Screen()
    class RenewDisk(val serverId: String) : Screen()
    class VaultCopy(val serverId: String) : Screen()
    class VaultMove(val serverId: String) : Screen()
    class VaultJoin(val serverId: String) : Screen()

    class RemoveServer(val serverId: String) : Screen()


    /**
     * arg is optional and defaults to null, so callers may pass only the id.
     */
    class Ext(val id: String, val arg: String? = null) : Screen()
    class Tool(val serverId: String, val tool: String) : Screen()
    object Invite : Screen()
    class ChoosePassword(val serverId: String) : Screen()
}
