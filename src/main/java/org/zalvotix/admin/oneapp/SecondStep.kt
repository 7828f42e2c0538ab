package org.zalvotix.admin.oneapp

/** The member's second step, as the appliance answers it: [state] is one
 * of [STATES]. */
class SecondStep(val wanted: Boolean, val state: String) {
  companion object {
    /**
     * A set, so unordered; the constructor does not check [state] against it.
     */
    val STATES = setOf("none", "pending", "ready", "failed", "own", "off")
  }
}
