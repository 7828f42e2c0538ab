package org.zalvotix.admin.app

/** The quick actions. */
enum class QuickKind {
    /**
     * OVH_RESCUE_ON and OVH_RESCUE_OFF form an on/off pair of actions.
     */
    RESTART, SHUTDOWN, OVH_RESTART, OVH_OFF, OVH_RESCUE_ON, OVH_RESCUE_OFF,
}
