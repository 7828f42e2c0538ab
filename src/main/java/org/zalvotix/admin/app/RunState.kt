package org.zalvotix.admin.app

/** What a step is doing in the run. */
enum class RunState { PENDING, NOW, DONE, FAILED }
