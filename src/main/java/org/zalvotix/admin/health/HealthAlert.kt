package org.zalvotix.admin.health

/**
 * One reason to tell the user something. The key identifies the event, so a
 * cert warning at 1, 7 and 14 days left gets a separate key for each limit.
 */
class HealthAlert(val key: String, val kind: String, val title: String, val body: String, val restart: String? = null)
