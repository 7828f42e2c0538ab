package org.zalvotix.admin.oneapp

/** A granted exchange. [token]: the session token; [expiresIn]: its
 * lifetime, in seconds; [host]: the host the panel is entered from.
 *
 * [gateUrl] (optional): the gate's address, when given. */
class PanelSession(
  val token: String,
  val host: String,
  val expiresIn: Long,
  val gateUrl: String? = null,
)
