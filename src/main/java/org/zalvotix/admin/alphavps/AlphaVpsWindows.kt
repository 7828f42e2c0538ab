package org.zalvotix.admin.alphavps

/**
 * Opens the window an AlphaVPS session works in.
 */
interface AlphaVpsWindows {
  /** Whether this platform can open such a window at all. */
  val available: Boolean

  /**
   * Open a window on [url]. Null when there is no window to give.
   */
  fun open(url: String): AlphaVpsView?
}
