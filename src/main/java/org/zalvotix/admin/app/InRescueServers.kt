package org.zalvotix.admin.app

import org.zalvotix.admin.provider.HostingProvider
import org.zalvotix.admin.provider.RemoteServer

/** The hosting provider's current server list. */
suspend fun hostingServers(hp: HostingProvider): List<RemoteServer> = hp.servers()
