/*
 * Checks the activity hub of a demo controller: task-file text is parsed into per-server task
 * lists, running jobs become rows with a label and step, and task tabs feed the finished list.
 * Each test writes hub or controller state (the tasks map, terminal and phone tabs, notices) and
 * then reads it back through running, pctOf or finished.
 */
package org.zalvotix.admin.app

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.zalvotix.admin.demo.DemoPlatform
import org.zalvotix.admin.platform.Device
import org.zalvotix.admin.platform.JvmCrypto

/** G42: the activity pane's running and finished work, from task files and task tabs. */
class TasksHubTest {
    private val c = DemoPlatform.controller(JvmCrypto, Device())
    private val hub = c.activity
    private val home get() = c.servers.first { it.id == "demo" }

    @Test
    fun `a task file reading shows each running job once, with its step and percent`() {
        // Holds three well-formed jobs, a broken line and an end marker; the next assertions show
        // parse keeps only the three jobs, in file order.
        val out = """
            {"id":"t1","command":"zalvotix app install nextcloud --x","status":"running","app":"","step":"Pulling","pct":"76%"}
            {"id":"t2","command":"zalvotix backup","status":"queued","app":null,"step":null,"pct":150}
            {"id":"t3","command":"zalvotix cleanup","status":"done"}
            {broken
            tasks-end
        """.trimIndent()
        hub.tasks["demo"] = hub.parse("demo", out)
        assertEquals(listOf("t1", "t2", "t3"), hub.tasks["demo"]!!.map { it.id })
        // The done job t3 gives no row, commands become labels, and t2's null step reads as an
        // empty string.
        assertEquals(listOf(Triple(home, "Install nextcloud", "Pulling"), Triple(home, "Back up", "")), hub.running())
        // The string "76%" reads as 76, while t2's pct of 150 gives null.
        assertEquals(76, hub.pctOf(home, "Install nextcloud"))
        assertNull(hub.pctOf(home, "Back up"))
        c.terminalTabs += TermTab("tab1", "demo", "Install nextcloud", task = true)
        // A task tab with the same label as a running job adds no second row.
        assertEquals(listOf("Install nextcloud", "Back up"), hub.running().map { it.second })
    }

    @Test
    fun `finished work is told once a minute and clears when dismissed`() {
        val before = c.settings.localNotices.size
        // Both calls are identical, so the count after them shows that only one notice is added.
        hub.appTaskEnded(home, "Install nextcloud", ok = true)
        hub.appTaskEnded(home, "Install nextcloud", ok = true)
        assertEquals(before + 1, c.settings.localNotices.size)
        // An unseen task tab among the phone tabs is what makes it count as finished.
        c.phoneTabs += TermTab("tab2", "demo", "Update ZalvoTix", task = true).apply { unseen = true }
        assertEquals(listOf(home to "Update ZalvoTix"), hub.finished())
        hub.dismissFinished()
        assertTrue(hub.finished().isEmpty())
    }
}
