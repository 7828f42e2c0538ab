package org.zalvotix.admin.app

/** Where one restart is, in order. */
enum class RestartPhase {
    /**
     * RestartPanel.working treats every phase except BUSY, ONLINE and FAILED as working.
     */
    CHECKING, BUSY, WAITING_VAULT, SENDING, GOING_DOWN, WAITING_UNLOCK, STARTING, ONLINE, FAILED
}
