/*
 * Declares six phases; their ordinals follow declaration order, IDLE first and FAILED last.
 */
package org.zalvotix.admin.app

enum class ZonePhase { IDLE, ASKING, WAITING, HANDING, DONE, FAILED }
