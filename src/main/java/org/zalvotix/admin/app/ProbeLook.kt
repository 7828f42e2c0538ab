/*
 * Passes the server straight to the controller's probe and returns its Reach unchanged.
 */
package org.zalvotix.admin.app

import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server

suspend fun Controller.probeLook(s: Server): Reach = probe(s)
