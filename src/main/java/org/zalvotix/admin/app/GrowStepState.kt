/*
 * States of a GrowStep; GrowRun.current looks for WORKING first, then DONE.
 */
package org.zalvotix.admin.app

enum class GrowStepState { WAIT, WORKING, DONE, FAILED }
