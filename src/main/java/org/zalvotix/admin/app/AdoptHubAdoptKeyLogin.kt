package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server

/** Logs in and removes the given key's line. */
suspend fun AdoptHub.adoptKeyLogin(
    s: Server,
    body: String,
) = login(s, removeLines(listOf(body)))
