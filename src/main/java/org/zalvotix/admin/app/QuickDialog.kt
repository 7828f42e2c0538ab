package org.zalvotix.admin.app

/** A quick action, and the server it is for, waiting to be confirmed. */
class QuickDialog(val kind: QuickKind, val serverId: String)
