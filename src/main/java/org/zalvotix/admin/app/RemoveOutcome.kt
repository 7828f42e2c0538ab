/*
 * The four outcomes a removal can report, from WORKING to DONE_LEFT.
 */
package org.zalvotix.admin.app

enum class RemoveOutcome { WORKING, ASK, DONE, DONE_LEFT }
