package org.zalvotix.admin.platform

import org.zalvotix.admin.vpn.VaultReply
import org.zalvotix.admin.vpn.VaultRequest

/** The thin transport to the vault. Carries only wire objects. */
interface VaultTransport {
  /** Whether the vault is reachable. */
  fun present(): Boolean

  /** Whether LibreVault is installed on this device (reachable or not). Lets the UI tell
   *  "install it" apart from "open it to unlock" when [present] is false. */
  fun installed(): Boolean = present()

  /** Ask the vault one question as a wire object. `null` means the vault returned nothing. */
  fun ask(method: String, request: VaultRequest): VaultReply?

  /** Open the vault's Allow screen for [token]. `false` by default. */
  fun openAllow(token: String): Boolean = false

  /** Start the vault quietly in the background. `false` by default. */
  fun startQuietly(): Boolean = false

  /** Open the vault so the user can unlock it; [why] gives the reason. */
  fun openUnlock(why: String): Boolean

  /** Run [block] off the drawing thread where the platform can; by default it runs inline. */
  fun background(block: () -> Unit) = block()
}
