package org.zalvotix.admin.app

/**
 * How LibreVPN gates the rest of setup. Pure logic, kept out of the screens so the
 * decision is unit-testable.
 */
object VpnGate {

  /** What is lost without LibreVPN, shown before a skip. */
  val without: List<String> = listOf(
    "No private way in to your servers",
    "Invites can't connect this device",
  )

  /** The exact phrase that opens Skip. [phraseOk] matches it, trimmed and case-insensitive. */
  const val SKIP_PHRASE = "skip LibreVPN"

  /** Where the VPN-critical sub-step stands. */
  enum class State {
    /** This server does not use LibreVPN. */
    NOT_NEEDED,
    /** Installed and allowed. Carry on. */
    OK,
    /** Installed but NOT allowed. Installed alone is not enough. */
    ALLOW,
    /** Not installed at all. */
    GATED,
    /** Not ready, but skipped on purpose. */
    SKIPPED,
  }

  /** The pure decision. Explicit params, so it is testable without Android.
   *
   *  Order matters: `!needed` wins first, then installed-and-allowed, then a skip,
   *  then installed-but-not-allowed. */
  fun state(
    needed: Boolean,
    installed: Boolean,
    skipped: Boolean,
    allowed: Boolean = true,
  ): State = when {
    // When not needed, installed, skipped and allowed are ignored.
    !needed -> State.NOT_NEEDED
    (installed && allowed) -> State.OK
    // A skip is checked after OK, so a ready server stays OK even if skipped. It is checked before
    // ALLOW, so a skip also covers installed-but-not-allowed: state(true, true, true, false) is
    // SKIPPED.
    skipped -> State.SKIPPED
    // Only reached when installed, not allowed and not skipped.
    installed -> State.ALLOW
    else -> State.GATED
  }

  /** The app is blocked when LibreVPN is missing or not allowed. */
  fun blocksApp(s: State): Boolean = s == State.GATED || s == State.ALLOW

  /** The step is blocked in the same cases, and also when it was [State.SKIPPED]. */
  fun blocksStep(s: State): Boolean = s == State.GATED || s == State.ALLOW || s == State.SKIPPED

  /** The vault is refused when LibreVPN is needed but not installed. */
  fun vaultBlocks(needed: Boolean, installed: Boolean): Boolean = needed && !installed

  /** The phrase gate. Trimmed and case-insensitive. */
  fun phraseOk(typed: String): Boolean = typed.trim().equals(SKIP_PHRASE, ignoreCase = true)
}
