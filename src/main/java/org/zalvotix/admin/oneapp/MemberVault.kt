package org.zalvotix.admin.oneapp

/** The member's vault, as the appliance answers it. [state] is one of
 * [STATES]. [available]: whether a vault is offered at all. */
class MemberVault(
  val available: Boolean,
  val email: String,
  val state: String,
  /** Where the vault is reached — "" = not known. [asked]: they have
   * already asked for one. */
  val vaultUrl: String = "",
  val asked: Boolean = false,
) {
  companion object {
    /**
     * Listed states only; the constructor itself does not check [state] against this list.
     */
    val STATES = listOf("none", "pending", "ready", "failed", "resetting")
  }
}
