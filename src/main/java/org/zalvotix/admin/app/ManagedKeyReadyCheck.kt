/*
 * Reports whether the server is ready by passing it straight to ready.
 */
package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server

suspend fun Controller.managedKeyReadyCheck(s: Server): Boolean = ready(s)
