package org.zalvotix.admin.health

/**
 * The coloured dot's state. WAITING: the server is waiting to be unlocked.
 */
enum class Dot { OK, WARN, DOWN, WAITING, UNKNOWN }
