package org.zalvotix.admin.app

/** Whether the target's port 22 is up right now, within 2.5 s. */
suspend fun RentedPrep.rescueUpTcpOpen(t: RentedPrep.Target): Boolean = c.p.net.tcpOpen(t.ip, 22, 2_500)
