package org.zalvotix.admin.platform

/** One app allowed to log in, tracked per server. */
class AppGrant(val serverId: String, val serverName: String,
               val appId: String, val appTitle: String)
