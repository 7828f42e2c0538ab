/*
 * Per-step states of a tidy run; TidyRun.current reads WORKING and DONE.
 */
package org.zalvotix.admin.app

enum class TidyStepState { WAIT, WORKING, DONE, FAILED }
