/*
 * Holds a step's verification outcome, with an optional message.
 */
package org.zalvotix.admin.install

data class Verified(val ok: Boolean, val message: String = "")
