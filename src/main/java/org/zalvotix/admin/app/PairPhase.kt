package org.zalvotix.admin.app

/** The phase of one pairing operation. */
enum class PairPhase { IDLE, WORKING, DONE, FAILED }
