package org.zalvotix.admin.update

/**
 * The pure verification rules of the self-update flow, free of any `android`
 * or network import. Two checks:
 *  - [sha256Ok]: the downloaded bytes hash to the digest pinned by the offer
 *    ([UpdateOffer.sha256]);
 *  - [sameApp]: the APK declares the same package name and the same signing
 *    certificates as the installed app.
 */
object UpdateVerify {

    /** True when the downloaded file's SHA-256 equals the offer's pin (case-insensitive). */
    fun sha256Ok(actualHex: String, offer: UpdateOffer): Boolean =
        actualHex.equals(offer.sha256, ignoreCase = true)

    /**
     * True when [theirPackage]/[theirCerts] (from the downloaded APK) match
     * [ownPackage]/[ownCerts] (from this installed app). An empty [ownCerts]
     * never matches.
     */
    fun sameApp(
        ownPackage: String,
        theirPackage: String?,
        ownCerts: Set<String>,
        theirCerts: Set<String>,
    ): Boolean =
        theirPackage == ownPackage && ownCerts.isNotEmpty() && ownCerts == theirCerts
}
