/*
 * One checkable plan step: id, title, state, and an optional note.
 */
package org.zalvotix.admin.app

class PlanStep(val id: String, val title: String, val state: PlanState, val note: String = "")
