package org.zalvotix.admin.oneapp

/** VPN availability and known devices. */
class VpnInfo(val available: Boolean, val canMake: Boolean, val devices: List<String>)
