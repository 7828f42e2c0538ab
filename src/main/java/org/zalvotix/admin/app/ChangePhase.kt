package org.zalvotix.admin.app

/** Phases of applying a change. */
enum class ChangePhase { PREVIEW, RUNNING, DONE, FAILED }
