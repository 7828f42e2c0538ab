package org.zalvotix.admin.app

/** Where a tab's run stands. */
enum class TabStatus { IDLE, RUNNING, OK, FAILED }
