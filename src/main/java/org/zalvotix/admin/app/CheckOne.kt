/*
 * Calls checkNow for a single server with its flag false.
 */
package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server

suspend fun Controller.checkOne(s: Server) = checkNow(s, false)
