package org.zalvotix.admin.app

/** Whether [host]:[sshPort] accepts a TCP connection, within 2.5 s. */
suspend fun RentedPrep.observeTcpOpen(host: String, sshPort: Int): Boolean =
  c.p.net.tcpOpen(host, sshPort, 2_500)
