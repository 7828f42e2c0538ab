package org.zalvotix.admin.app

/** Whether the target's port 22 accepts a TCP connection, within 2.5 s. */
suspend fun RentedPrep.rescueTcpOpen(t: RentedPrep.Target): Boolean = c.p.net.tcpOpen(t.ip, 22, 2_500)
