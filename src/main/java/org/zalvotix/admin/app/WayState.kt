package org.zalvotix.admin.app

/**
 * WayProbe gives ANSWERS only for 401 or 403 without ZalvoTix's body.
 */
enum class WayState { UP, ANSWERS, DOWN }
