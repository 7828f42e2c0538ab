package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server

/** A server that clashes with this one, with the clashing values of both. */
class RangeClash(val server: Server, val mine: String, val other: String)
