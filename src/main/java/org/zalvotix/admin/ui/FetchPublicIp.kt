package org.zalvotix.admin.ui

import org.zalvotix.admin.app.Controller

/** This computer's public IP as api.ipify.org reports it. Empty when the lookup fails. */
suspend fun fetchPublicIp(c: Controller): String =
  runCatching { c.p.http.request("GET", "https://api.ipify.org", emptyMap(), "").body.trim() }.getOrDefault("")
