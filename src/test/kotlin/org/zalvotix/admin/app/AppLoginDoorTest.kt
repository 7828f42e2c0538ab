/*
 * Exercises AppLoginDoor against a demo controller. Its JSON handler must answer the grants,
 * servers and code questions, and refuse other methods, input that is not an object, and calls
 * over its rate limit. Its helpers must hash ids, clean display names and tell named hosts from
 * local ones.
 */
package org.zalvotix.admin.app

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.zalvotix.admin.demo.DemoPlatform
import org.zalvotix.admin.platform.Device
import org.zalvotix.admin.platform.JvmCrypto

/** G54: the door LibreSync asks for the servers you are signed in on and for sign-in codes. */
class AppLoginDoorTest {
    /**
     * The demo controller has no sign-ins, so grants and servers come back as empty lists and
     * revoke finds nothing to drop.
     */
    private val c = DemoPlatform.controller(JvmCrypto, Device())

    @Test
    fun `the door answers its three questions and refuses anything else, and too many calls`() {
        val door = c.appLoginDoor
        assertEquals("""{"v":1,"grants":[]}""", door.handle("""{"method":"grants"}"""))
        assertEquals("""{"v":1,"servers":[]}""", door.handle("""{"method":"servers"}"""))
        assertEquals(AppLoginDoor.error(AppLoginDoor.E_NOT_SIGNED_IN), door.handle("""{"method":"code","server":"${AppLoginDoor.wireId("demo")}"}"""))
        assertEquals(AppLoginDoor.error(AppLoginDoor.E_REFUSED), door.handle("""{"method":"keys"}"""))
        assertEquals(AppLoginDoor.error(AppLoginDoor.E_REFUSED), door.handle("[1]"))
        assertFalse(door.revoke("demo"))
        // This door allows one call per second, so a second call made straight after the first is
        // refused.
        val strict = AppLoginDoor(c, callsPerSecond = 1)
        strict.handle("""{"method":"grants"}""")
        assertEquals(AppLoginDoor.error(AppLoginDoor.E_REFUSED), strict.handle("""{"method":"grants"}"""))
    }

    @Test
    fun `ids, names and addresses are made safe before they leave the app`() {
        assertEquals("0123abcd", AppLoginDoor.wireId("0123abcd"))
        // "0123abcd" passes unchanged, while "demo" becomes a 32-character lowercase hex string
        // that is the same on each call. "ABCDEF12" does not pass unchanged.
        val hashed = AppLoginDoor.wireId("demo")
        assertTrue(hashed.matches(Regex("[0-9a-f]{32}")))
        assertEquals(hashed, AppLoginDoor.wireId("demo"))
        assertTrue(AppLoginDoor.wireId("ABCDEF12") != "ABCDEF12")
        // clean drops the right-to-left override, NUL and line separator, squeezes the run of
        // spaces to one and trims the ends. The number caps the length, so "Home box" cut at 4
        // gives "Home".
        assertEquals("Home box", AppLoginDoor.clean(" Home\u202E\u0000   box\u2028 ", 60))
        assertEquals("Home", AppLoginDoor.clean("Home box", 4))
        assertTrue(AppLoginDoor.isNamed("https://box.example.org:8443/x"))
        // A host ending in .local or .internal, localhost and an empty host all count as not
        // named.
        for (u in listOf("https://box.local", "https://nas.internal", "http://localhost", "https:///"))
            assertFalse(AppLoginDoor.isNamed(u), u)
    }
}
