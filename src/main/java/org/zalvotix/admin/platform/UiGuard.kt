package org.zalvotix.admin.platform

import org.zalvotix.admin.vpn.VaultReply
import org.zalvotix.admin.vpn.VaultRequest

/** Wraps a [VaultTransport] and refuses [ask] while [forbidden] says the drawing thread is the
 *  caller, so a vault round trip never stalls a frame. All other calls pass straight through. */
class UiGuard(
  private val inner: VaultTransport,
  /** Whether the drawing thread is what is asking right now. */
  private val forbidden: () -> Boolean,
) : VaultTransport {
  override fun ask(method: String, request: VaultRequest): VaultReply? {
    // Throws IllegalStateException rather than returning null, so a call from the drawing thread
    // fails loudly.
    check(!forbidden()) {
      "LibreVault was asked ($method) on the drawing thread: read the kept answer and " +
        "refresh in the background"
    }
    return inner.ask(method, request)
  }

  override fun present(): Boolean = inner.present()
  /**
   * Forwarded explicitly, because the interface default would answer with present() and skip
   * inner's own check.
   */
  override fun installed(): Boolean = inner.installed()
  override fun openAllow(token: String): Boolean = inner.openAllow(token)
  override fun startQuietly(): Boolean = inner.startQuietly()
  override fun openUnlock(why: String): Boolean = inner.openUnlock(why)
  /**
   * Forwarded so inner's off-thread runner is used, not the inline default.
   */
  override fun background(block: () -> Unit) = inner.background(block)
}
