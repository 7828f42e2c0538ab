/*
 * Suspending delegate to c.keys.worksAlone for the given server.
 */
package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server

suspend fun AdoptHub.adoptKeyWorksAlone(s: Server) = c.keys.worksAlone(s)
