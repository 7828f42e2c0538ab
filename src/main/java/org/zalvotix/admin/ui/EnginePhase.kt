/*
 * The stages an engine run moves through, including error.
 */
package org.zalvotix.admin.ui

enum class EnginePhase { CHECKING, READY, RUNNING, FINISHED, ERROR }
