package org.zalvotix.admin.app

/** One backup place of a server, as far as its escrow items tell it. */
class KeptPlace(val index: Int, val name: String, val type: String, val host: String)
