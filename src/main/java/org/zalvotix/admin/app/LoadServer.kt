package org.zalvotix.admin.app

import org.zalvotix.admin.model.Paired
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.oneapp.Dashboards

/**
 * Pull every panel a server can render, one after another, and keep only what resolved so a
 * failed call never wipes a previous good answer. A member ([Paired.isMember]) gets the
 * member view of the dashboards, and the setup checklist is fetched only for non-members.
 * All keyed by server id.
 */
internal suspend fun PairHub.loadServer(server: Server, paired: Paired) {
    // A failed call yields null and leaves every earlier entry for this server untouched.
    onServer(server) { a, k, pin -> api.appList(a, k, pin) }.okOrNull?.let { raw ->
        val m = Dashboards.forMember(raw, paired.isMember)
        // Tiles hold only the apps not already shown as dashboards, and icons are loaded for those
        // alone.
        val rest = Dashboards.appsWithout(m.tiles, m.dashboards)
        keepDashboards(server, m.dashboards)
        tiles[server.id] = rest
        loadIcons(server, rest)
    }
    onServer(server) { a, k, pin -> api.shared(a, k, pin) }.okOrNull?.let { shared[server.id] = it }
    onServer(server) { a, k, pin -> api.vpn(a, k, pin) }.okOrNull?.let { vpn[server.id] = it }
    onServer(server) { a, k, pin -> api.notifications(a, k, pin) }.okOrNull?.let {
        notifications[server.id] = it
    }
    onServer(server) { a, k, pin -> api.devices(a, k, pin) }.okOrNull?.let {
        devices[server.id] = it
        // Runs only after the new device list is stored, and is skipped when the devices call
        // fails.
        autoRemoveOwnCopies(server)
    }
    // Members are not asked for the setup checklist.
    if (!paired.isMember) {
        onServer(server) { a, k, pin -> api.finishSetup(a, k, pin) }.okOrNull?.let {
            setupItems[server.id] = it
        }
    }
}
