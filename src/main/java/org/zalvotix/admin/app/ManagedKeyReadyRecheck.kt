/*
 * Returns ready's verdict for the server, doing no other work of its own.
 */
package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server

suspend fun Controller.managedKeyReadyRecheck(s: Server): Boolean = ready(s)
