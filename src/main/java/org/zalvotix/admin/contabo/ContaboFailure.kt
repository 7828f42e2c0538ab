package org.zalvotix.admin.contabo

import org.zalvotix.admin.provider.HostFailure

/** An error status out of Contabo, with its message. */
class ContaboFailure(code: Int, message: String) : HostFailure(code, message)
