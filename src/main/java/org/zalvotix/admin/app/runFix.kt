package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server

/** Runs the fix of the given kind on the server. */
suspend fun runFix(hub: GetBackInHub, s: Server, k: FixKind): String? = hub.doFix(s, k)
