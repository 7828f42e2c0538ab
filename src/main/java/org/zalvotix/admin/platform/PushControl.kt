/*
 * Declares push control: availability, an on/off switch, state and app maps, and refresh.
 */
package org.zalvotix.admin.platform

interface PushControl {
  val available: Boolean

  var enabled: Boolean

  fun states(): Map<String, String>

  fun apps(): Map<String, String> = emptyMap()

  fun refresh()

  fun connected(): Boolean = false
}
