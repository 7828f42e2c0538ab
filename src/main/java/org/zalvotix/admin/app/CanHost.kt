package org.zalvotix.admin.app

/** One server that could host this app, with the per-app verdicts. */
class CanHost(val server: HostServer, val apps: List<AppVerdict>)
