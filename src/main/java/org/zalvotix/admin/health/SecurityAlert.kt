package org.zalvotix.admin.health

/** A change worth a notification: a stable key, a title and a body. */
class SecurityAlert(
  val key: String, val title: String, val body: String,
)
