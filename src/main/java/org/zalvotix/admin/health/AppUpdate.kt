package org.zalvotix.admin.health

/** One app with its current and available version. */
class AppUpdate(val app: String, val current: String?, val available: String?)
