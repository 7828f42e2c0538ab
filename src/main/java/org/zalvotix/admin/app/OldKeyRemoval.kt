package org.zalvotix.admin.app

/** An old key to take off a server. */
class OldKeyRemoval(val serverId: String, val body: String, val label: String, val line: String = "")
