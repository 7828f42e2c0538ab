package org.zalvotix.admin.install

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.zalvotix.admin.app.Screen
import org.zalvotix.admin.demo.DemoPlatform
import org.zalvotix.admin.platform.Device
import org.zalvotix.admin.platform.JvmCrypto

class InstallerTest {
    private val c = DemoPlatform.controller(JvmCrypto, Device())
    private val i = c.installer

    /** As the start page does: the wizard stands on "start" and the person picks a path. */
    private fun start(p: PathId) { i.showPage(null, "start"); i.choose(p) }

    @Test
    fun `a new server's path is walked page by page with its progress, and leaves at the end`() {
        start(PathId.BUY)
        val seen = mutableListOf<String>()
        while (i.active) {
            val p = i.progress()!!
            seen += "${i.page} ${p.index}/${p.total} ${p.title}"
            i.next()
        }
        // The login page stays (no company is connected); the off-site and reach pages have nothing to do yet.
        assertEquals(listOf("wantdomain 1/5 Address", "provider 2/5 Server", "company 2/5 Server", "plan 2/5 Server",
            "confirm 2/5 Server", "safety 3/5 Safety", "install 4/5 Install", "done 5/5 Done"), seen)
        assertEquals(Screen.Home, c.screen)
    }

    @Test
    fun `a setup is kept to resume only while its pages may be saved, and back steps along the path`() {
        start(PathId.BUY)
        i.next()
        assertEquals(listOf("start", "wantdomain", "provider"), c.settings.setupDraft!!.stack)
        i.next()
        assertEquals("company", i.page)
        assertNull(c.settings.setupDraft)
        i.back()
        assertEquals("provider", i.page)
        i.showPage(null)
        i.resumeDraft()
        assertEquals(PathId.BUY, i.path)
        assertEquals(listOf("start", "wantdomain", "provider"), i.stack.toList())
        assertEquals(listOf(true, false, false, false, false), i.progress()!!.done)
    }

    @Test
    fun `joining by invitation shows no progress, and a page off the path goes back to it`() {
        start(PathId.JOIN)
        assertEquals("join", i.page)
        assertNull(i.progress())
        start(PathId.PLAIN)
        i.go("keys")
        i.advance()
        assertEquals("reach", i.page)
    }
}
