/*
 * Names the four phases a draft can be in, as plain constants.
 */
package org.zalvotix.admin.app

enum class DraftPhase { EDITING, CHECKING, OK, FAILED }
