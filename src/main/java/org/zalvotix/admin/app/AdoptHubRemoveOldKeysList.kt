package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server

/** Reads the server's authorized_keys. */
suspend fun AdoptHub.removeOldKeysList(s: Server) = login(s, "cat \"\$HOME/.ssh/authorized_keys\" 2>/dev/null; true")
