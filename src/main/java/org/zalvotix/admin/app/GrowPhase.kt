/*
 * Four plain phases, CHECKING, READY, OLD and FAILED, carrying no data.
 */
package org.zalvotix.admin.app

enum class GrowPhase { CHECKING, READY, OLD, FAILED }
