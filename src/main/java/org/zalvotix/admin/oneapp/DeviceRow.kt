package org.zalvotix.admin.oneapp

/**
 * A paired device.
 */
class DeviceRow(
  val id: String, val label: String, val platform: String?,
  val lastSeen: String?, val current: Boolean,
  val keySsh: Boolean? = null, val keyUnlock: Boolean? = null, val keyRoot: Boolean? = null,
  val logins: List<String> = emptyList(),
)
