package org.zalvotix.admin.alphavps

/**
 * What the AlphaVPS window shows: [page] is the kind the page script reports
 * ("client", "login", "challenge" or "other"), [address] the page's URL.
 */
data class AvProbe(val page: String, val address: String)
