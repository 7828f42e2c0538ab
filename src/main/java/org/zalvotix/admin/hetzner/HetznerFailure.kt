package org.zalvotix.admin.hetzner

import org.zalvotix.admin.provider.HostFailure

/** A failure from the Hetzner API. */
class HetznerFailure(code: Int, message: String) : HostFailure(code, message)
