package org.zalvotix.admin.vpn

/** One row of the plain carry summary. */
class CarryRow(val id: String, val title: String, val line: String, val tone: CarryTone)
