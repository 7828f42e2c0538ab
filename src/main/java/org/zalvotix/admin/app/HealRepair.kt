/*
 * Three constants; this PAIR_AGAIN is a separate type from HealOutcome.PAIR_AGAIN.
 */
package org.zalvotix.admin.app

enum class HealRepair {
    MENDED,
    PAIR_AGAIN,
    NO_WAY
}
