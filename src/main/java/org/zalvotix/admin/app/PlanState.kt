package org.zalvotix.admin.app

/** The state of one checkable plan step. */
enum class PlanState { DONE, ACTIVE, TODO }
