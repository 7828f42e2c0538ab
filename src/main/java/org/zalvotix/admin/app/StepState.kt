/*
 * Declares three step states, whose declaration order DONE, OPEN, SKIPPED fixes their ordinals.
 */
package org.zalvotix.admin.app

enum class StepState { DONE, OPEN, SKIPPED }
