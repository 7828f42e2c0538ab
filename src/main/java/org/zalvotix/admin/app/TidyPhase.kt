/*
 * Names four tidy phases: checking, ready, old and failed.
 */
package org.zalvotix.admin.app

enum class TidyPhase { CHECKING, READY, OLD, FAILED }
