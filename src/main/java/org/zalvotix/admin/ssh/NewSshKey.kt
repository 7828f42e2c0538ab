package org.zalvotix.admin.ssh

/** A freshly generated SSH identity. */
public class NewSshKey internal constructor(
  /** Private key, PEM-armored. */
  public val privatePem: String,
  /** authorized_keys line. */
  public val publicLine: String,
) {
  /**
   * Leaves out privatePem so printing the object never shows the private key.
   */
  override fun toString() = "NewSshKey(public=$publicLine)"
}
