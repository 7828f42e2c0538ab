/*
 * Five states: idle, running, needs input, done and failed.
 */
package org.zalvotix.admin.app

enum class Phase { IDLE, RUNNING, NEEDS_INPUT, DONE, FAILED }
