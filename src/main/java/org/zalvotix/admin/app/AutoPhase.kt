/*
 * Two phases of an automatic run: still running or done.
 */
package org.zalvotix.admin.app

enum class AutoPhase { RUNNING, DONE }
