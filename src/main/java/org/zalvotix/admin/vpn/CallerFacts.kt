package org.zalvotix.admin.vpn

/** Caller facts: installed packages for a uid, and the certificates of a
 *  package. */
interface CallerFacts {
    /**
     * Returns a list because one uid can be shared by several packages.
     */
    fun packagesForUid(uid: Int): List<String>
    fun certsOf(pkg: String): Set<String>
}
