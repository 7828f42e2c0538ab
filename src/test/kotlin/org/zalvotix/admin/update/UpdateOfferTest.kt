/*
 * Checks how update offers are built and validated. A manifest JSON is parsed against an
 * UpdateSpec into an offer, and that offer must survive a round trip through toJson and fromStored
 * and must match its hash. Malformed manifests give null. Version comparison is tested on numeric
 * order and on pre-release suffixes. A release JSON plus a fetched .sha256 file gives a download
 * offer, while a pre-release, or the Linux spec, gives null.
 */
package org.zalvotix.admin.update

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class UpdateOfferTest {
    /**
     * Sixty-four lowercase hex digits, the length of a SHA-256 hex digest.
     */
    private val sha = "ab".repeat(32)
    private val spec = UpdateSpec.linux("zalvotix", "ZalvoTix", "1.2.0")

    @Test
    fun `a manifest gives an offer pinned to this install's own url`() {
        val o = UpdateOffer.parse("""{"version":"1.3.0","sha256":"${sha.uppercase()}","size":1000,"url":"https://elsewhere/x.deb"}""", spec)!!
        // The manifest's own url and uppercase hash are not kept: the expected offer holds the
        // lowercase hash and spec.fileUrl.
        assertEquals(UpdateOffer("1.3.0", sha, 1000, spec.fileUrl), o)
        assertEquals(o, UpdateOffer.fromStored(o.toJson(), spec))
        assertTrue(UpdateVerify.sha256Ok(sha.uppercase(), o))
        assertTrue(SelfVersion.isNewer(o.version, spec.installed))
    }

    @Test
    fun `a manifest with a bad version, hash or size gives nothing`() {
        assertNull(UpdateOffer.parse("""{"version":"1.3","sha256":"$sha","size":1000}""", spec))
        assertNull(UpdateOffer.parse("""{"version":"1.3.0","sha256":"xyz","size":1000}""", spec))
        assertNull(UpdateOffer.parse("""{"version":"1.3.0","sha256":"$sha","size":0}""", spec))
        assertNull(UpdateOffer.parse("not json", spec))
    }

    @Test
    fun `versions order by number and a release outranks its pre-release`() {
        assertTrue(SelfVersion.compare("1.10.0", "1.9.0")!! > 0)
        // A version with no suffix ranks above its -rc1 pre-release, and a two-part version gives
        // null instead of an order.
        assertTrue(SelfVersion.compare("1.0.0", "1.0.0-rc1")!! > 0)
        assertNull(SelfVersion.compare("1.0", "1.0.0"))
        assertFalse(SelfVersion.isNewer("junk", "1.0.0"))
    }

    @Test
    fun `a release is offered with its sha256 file and never as a pre-release`() {
        val phone = UpdateSpec.zalvotixPhone("zalvotix", "ZalvoTix", "1.0.0")
        val body = """{"tag_name":"v1.1.0","assets":[{"name":"zalvotix-app-1.1.0.apk","size":42}]}"""
        // The fetch lambda answers only for a name ending in .apk.sha256, with a body in sha256sum
        // layout: the hash, two spaces, the file name and CRLF.
        val o = UpdateOffer.fromRelease(body, { if (it.endsWith(".apk.sha256")) "$sha  zalvotix-app-1.1.0.apk\r\n" else null }, phone)!!
        assertEquals("https://git.example/owner/app/releases/download/v1.1.0/zalvotix-app-1.1.0.apk", o.url)
        assertEquals(42, o.size)
        // The same body with a prerelease flag put in front must give null, even though a hash is
        // offered.
        assertNull(UpdateOffer.fromRelease("{\"prerelease\":true," + body.drop(1), { "$sha  x" }, phone))
        assertNull(UpdateOffer.fromRelease(body, { "$sha  x" }, spec))
    }
}
