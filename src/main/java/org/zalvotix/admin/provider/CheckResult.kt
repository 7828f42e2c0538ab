package org.zalvotix.admin.provider

/**
 * The outcome of checking one key.
 */
class CheckResult(val ok: Boolean, val message: String, val verified: Boolean = true,
                  val offline: Boolean = false)
