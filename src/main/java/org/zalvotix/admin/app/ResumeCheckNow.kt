/*
 * Calls checkNow with no server and both flags false.
 */
package org.zalvotix.admin.app

suspend fun Controller.resumeCheckNow() = checkNow(null, false, false)
