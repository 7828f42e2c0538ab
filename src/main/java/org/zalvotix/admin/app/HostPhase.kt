/*
 * Names four phases a host can be in: checking, ready, old or failed.
 */
package org.zalvotix.admin.app

enum class HostPhase { CHECKING, READY, OLD, FAILED }
