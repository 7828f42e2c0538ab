/*
 * Hands the server and its earlier reach to stillThere and returns that result.
 */
package org.zalvotix.admin.app

import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server

suspend fun Controller.lookAtStillThere(s: Server, before: Reach): Reach = stillThere(s, before)
