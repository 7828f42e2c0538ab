/*
 * Delegates to c.keys.worksAlone for the server, the same check adoptKeyWorksAlone makes.
 */
package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server

suspend fun AdoptHub.removeOldKeysWorksAlone(s: Server) = c.keys.worksAlone(s)
