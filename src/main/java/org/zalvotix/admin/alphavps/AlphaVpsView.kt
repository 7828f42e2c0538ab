package org.zalvotix.admin.alphavps

import org.zalvotix.admin.platform.TerminalSession

/**
 * The window an [AlphaVpsSession] works in: a [TerminalSession] that can
 * also be pointed at a URL.
 */
interface AlphaVpsView : TerminalSession {
  /** Point the window at [url]. */
  fun load(url: String)
}
