package org.zalvotix.admin.app

/** Whether [ip]:[port] accepts a direct TCP connection, within 2.5 s. */
suspend fun RentedPrep.unlockPromptTcpOpen(ip: String, port: Int): Boolean =
  c.p.net.tcpOpenDirect(ip, port, 2_500)
