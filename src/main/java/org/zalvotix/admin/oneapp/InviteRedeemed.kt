/*
 * Groups a redeemed result with optional VPN, dashboard URL and SSH details.
 */
package org.zalvotix.admin.oneapp

class InviteRedeemed(
  val redeemed: Redeemed,
  val vpn: InviteVpn?,
  val dashboardUrl: String?,
  val ssh: RedeemedSsh? = null,
)
