package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server

/** One server the app could run on: whether it fits, how that was decided, and why not when it doesn't. */
class Candidate(val server: Server, val ok: Boolean, val via: String,
                        /** why it is out, in words */
                        val why: String? = null)
