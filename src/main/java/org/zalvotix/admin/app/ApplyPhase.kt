/*
 * Four phases an apply can report: idle, working, done, failed.
 */
package org.zalvotix.admin.app

enum class ApplyPhase { IDLE, WORKING, DONE, FAILED }
