/*
 * One step of a GrowRun, whose current heading reads its label and state.
 */
package org.zalvotix.admin.app

class GrowStep(val id: String, val label: String, val state: GrowStepState)
