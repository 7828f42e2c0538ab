package org.zalvotix.admin.app

/** How a status line reads. */
enum class LineState { OK, BAD, WAIT }
