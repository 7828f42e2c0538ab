/*
 * Defines three phases: WORKING, READY and STUCK, with no data.
 */
package org.zalvotix.admin.app

enum class FirstPhase {
    WORKING,
    READY,
    STUCK,
}
