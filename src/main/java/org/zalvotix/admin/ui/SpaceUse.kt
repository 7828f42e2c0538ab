package org.zalvotix.admin.ui

import org.zalvotix.admin.model.Server

// How full one mount of a server is, in percent.
class SpaceUse(val server: Server, val pct: Int, val mount: String)
