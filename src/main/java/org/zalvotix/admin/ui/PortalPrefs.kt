package org.zalvotix.admin.ui

/** The user's portal-stage tweaks. */
data class PortalPrefs(
  /** Whether the portal is shown at all. */
  val show: Boolean = true,
  /** "theme" = colours follow the app theme, otherwise use the fields below. */
  val colors: String = "theme",
  /** Custom colours, or null when unset. */
  val color1: String? = null,
  val color2: String? = null,
  /** "" = default blend. */
  val blend: String = "",
  val speed: Float = 3f,
)
