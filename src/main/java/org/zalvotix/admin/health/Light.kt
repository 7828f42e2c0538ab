package org.zalvotix.admin.health

/** The status level of one line in the server health view. */
enum class Light { OK, INFO, WARN, DOWN, UNKNOWN }
