package org.zalvotix.admin.hetzner

/** A price in one location, net and gross. */
data class HetznerPrice(val net: Double, val gross: Double)
