/*
 * Logs in to the server and runs the UsersHub.removeEverywhere command built from body.
 */
package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server

suspend fun AdoptHub.removeOldKeysLogin(
    s: Server,
    body: String,
) = login(s, UsersHub.removeEverywhere(body))
