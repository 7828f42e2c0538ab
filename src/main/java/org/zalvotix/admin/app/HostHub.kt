package org.zalvotix.admin.app

import org.zalvotix.admin.model.Provider
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.provider.HostingProvider
import org.zalvotix.admin.provider.RemoteServer

/**
 * What host actions need from a hosting company's hub: its provider, the servers it reports and how
 * they link to the app's own servers and providers.
 */
interface HostHub {
    val id: String
    val connected: Boolean
    val provider: HostingProvider
    val remote: MutableMap<String, RemoteServer>
    /**
     * Unlike the other members, remoteList can be set by callers.
     */
    var remoteList: List<RemoteServer>
    val remoteBusy: Boolean
    val remoteError: String?
    fun loadRemote()
    fun loadOne(s: Server)
    /**
     * Null when none of the app's servers is linked to r.
     */
    fun linked(r: RemoteServer): Server?
    fun providerOf(r: RemoteServer): Provider?

    /** Asks for wider rights where a hub supports it; does nothing by default. */
    fun allowWiderRights() {}
}
