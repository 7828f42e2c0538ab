package org.zalvotix.admin.app

/**
 * Phase of a [ScanState].
 */
enum class ScanPhase { RUNNING, OK, FAILED, UNSUPPORTED }
