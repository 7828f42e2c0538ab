package org.zalvotix.admin.app

/**
 * Declaration order sets ordinal and compareTo; reordering changes both.
 */
enum class StepMark { DONE, CURRENT, TODO }
