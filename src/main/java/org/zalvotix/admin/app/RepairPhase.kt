package org.zalvotix.admin.app

/** The phase of a repair. */
enum class RepairPhase { IDLE, RUNNING, DONE, FAILED }
