package org.zalvotix.admin.oneapp

/** A server whose apps are shared with this device, and the keys it shares them with. */
class ShareServer(val address: String, val keys: List<ShareKey>)
