package org.zalvotix.admin.app

/**
 * The outcome of the "Quick check" tool. Null means "could not be determined".
 */
class QuickCheck(val reachable: Boolean?, val keyWorks: Boolean?, val zalvoTix: Boolean?, val note: String = "")
