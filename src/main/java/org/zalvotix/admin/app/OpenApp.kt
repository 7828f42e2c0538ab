package org.zalvotix.admin.app

/** An app open on a server. */
class OpenApp(val serverId: String, val app: String)
