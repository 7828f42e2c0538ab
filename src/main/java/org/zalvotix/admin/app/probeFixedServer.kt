package org.zalvotix.admin.app

import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server

/** Probes the server through the pairing client. */
suspend fun probeFixedServer(hub: GetBackInHub, s: Server): Reach = hub.c.pair.probe(s)
