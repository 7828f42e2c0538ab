package org.zalvotix.admin.njalla

import org.zalvotix.admin.provider.HostFailure

/**
 * An API failure, with whether it is Njalla's balance that blocks.
 */
class NjallaFailure(
    code: Int,
    message: String,
    val lowBalance: Boolean = false,
    link: String? = null,
) : HostFailure(code, message, link)
