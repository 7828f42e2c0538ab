/*
 * The phases of a resize, with LOADING first and FAILED last in declared order.
 */
package org.zalvotix.admin.app

enum class ResizePhase { LOADING, PICK, PRICING, CONFIRM, ORDERING, WORKING, DONE, FAILED }
