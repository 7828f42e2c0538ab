package org.zalvotix.admin.app

/** Where in the repair you are. */
enum class RPhase {
    /**
     * Each NEEDS_ phase names one thing the repair is waiting for.
     */
    CONFIRM, RUNNING, NEEDS_VAULT, NEEDS_PANEL, NEEDS_RESCUE_PASSWORD, NEEDS_DISK_PASSWORD, DONE, FAILED, BACK
}
