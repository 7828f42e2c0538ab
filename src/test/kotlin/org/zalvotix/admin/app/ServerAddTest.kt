/*
 * Tests ServerAddJob, the name rules in `sshNames` and in ReachStep's save, and renaming and
 * removing SSH names through the real Compose rows rendered off-screen. ServerAddJob writes its
 * progress to `lines`. `problem` checks the arguments without running anything and returns null
 * when they are fine. All tests share one controller seeded with the demo library, which holds
 * four servers.
 */
package org.zalvotix.admin.app

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.zalvotix.admin.demo.DemoPlatform
import org.zalvotix.admin.install.ActResult
import org.zalvotix.admin.install.PathId
import org.zalvotix.admin.install.ReachStep
import org.zalvotix.admin.install.StepChoice
import org.zalvotix.admin.install.StepCtx
import org.zalvotix.admin.model.SshName
import org.zalvotix.admin.platform.Device
import org.zalvotix.admin.platform.JvmCrypto
import org.zalvotix.admin.ui.SshNameRowContent

/** G10: connect a plain server, and the name rules its edit and rename keep. */
class ServerAddTest {
    private val c = DemoPlatform.controller(JvmCrypto, Device())
    /**
     * A 10 ms poll and no reach wait keep `run` short in tests.
     */
    private val job = ServerAddJob(c, pollMs = 10, reachMs = 0)

    @Test
    fun `an added server is saved, selected and stored once, and removing it clears it`() {
        // Adds a new host with its own name, user and port.
        runBlocking { job.run(ServerAddArgs("lab.example.com", name = "Lab", user = "admin", port = 2200)) }
        assertEquals("Saved lab.example.com.", job.lines.first())
        val lab = c.servers.single { it.name == "Lab" }
        assertEquals(listOf("lab.example.com", "admin", "2200"), listOf(lab.host, lab.sshUser, lab.sshPort.toString()))
        assertEquals(lab.id, c.selected)
        // The library as loaded back from storage contains the new id, so the add was written
        // through.
        assertTrue(lab.id in c.p.storage.load()!!)
        // Adding the same host again reuses the existing entry rather than creating a second one.
        runBlocking { job.run(ServerAddArgs("lab.example.com")) }
        assertTrue("Lab is in the app already; carrying on with it." in job.lines)
        assertEquals(1, c.servers.count { it.host == "lab.example.com" })
        // Removing the server clears the selection and drops it from storage as well as from the
        // list.
        c.remove(lab)
        assertTrue(c.servers.none { it.id == lab.id })
        assertNull(c.selected)
        assertFalse(lab.id in c.p.storage.load()!!)
    }

    @Test
    fun `an add that can't work is refused before anything runs`() {
        // An input that isn't a host name or address is refused.
        assertNotNull(job.problem(ServerAddArgs("not an address")))
        assertEquals("The key file /nowhere/id_ed25519 isn't there.", job.problem(ServerAddArgs("lab.example.com", key = "/nowhere/id_ed25519")))
        // A backup name that matches no Backup Server is refused.
        assertTrue(job.problem(ServerAddArgs("lab.example.com", backup = "Nowhere"))!!.startsWith("I can't find a Backup Server"))
        // "backups" names a Backup Server in the demo library, so this passes.
        assertNull(job.problem(ServerAddArgs("lab.example.com", backup = "backups")))
        // A domain is refused when no DNS company is set up to manage it.
        assertTrue(job.problem(ServerAddArgs("lab.example.com", domain = "lab.example.com"))!!.startsWith("No DNS company"))
    }

    @Test
    fun `a server's name must be given, short and its own`() {
        val home = c.servers.first { it.id == "demo" }
        // The server being edited may keep its own name, whatever the case.
        assertNull(c.sshNames.nameProblem(home, "home server"))
        // A name that is blank once trimmed is refused.
        assertEquals("Give it a name.", c.sshNames.nameProblem(null, "  "))
        // 61 characters is too long.
        assertNotNull(c.sshNames.nameProblem(null, "x".repeat(61)))
        // With no server being edited, the name is trimmed and compared without case against every
        // server, so " HOME SERVER " clashes with Home server.
        assertEquals("Another server is already called Home server. Pick another name.", c.sshNames.nameProblem(null, " HOME SERVER "))
        // Runs ReachStep's save choice on the plain path, with the form values as given.
        fun save(vararg v: Pair<String, String>) =
            runBlocking { ReachStep.act(StepCtx(c, null, PathId.PLAIN, null), StepChoice("save", "Save", values = mapOf(*v))) }
        // Each save breaks one rule: a name already taken, a user with a capital letter, and a
        // port above 65535.
        assertTrue(save("host" to "x.example.com", "name" to "Home Server") is ActResult.Failed)
        assertTrue(save("host" to "x.example.com", "user" to "Root") is ActResult.Failed)
        assertTrue(save("host" to "x.example.com", "port" to "70000") is ActResult.Failed)
        // The demo library still has its four servers, so no failed save added anything.
        assertEquals(4, c.servers.size)
    }

    @Test
    fun `an SSH name on the names sheet is renamed in place and removed from its row`() {
        val s = c.servers.first { it.id == "demo" }.copy(sshNames = listOf(SshName("home"), SshName("spare")))
        c.upsert(s)
        // The editing state lives outside the rows, as it does on the screen, so every row reads
        // and writes the same field, edit target and error.
        val editText = mutableStateOf(""); val editing = mutableStateOf<String?>(null); val error = mutableStateOf<String?>(null)
        val scene = ImageComposeScene(600, 900) {
            // The rows come from `fresh(s.id)`, the current copy of the server, and each row
            // content runs in the Column's scope.
            Column { c.sshNames.fresh(s.id)!!.sshNames.forEach { SshNameRowContent(it, editText, editing, error, c.sshNames, s)(this) } }
        }
        // Renders a frame first so the semantics tree reflects the last action. It then returns
        // the given action of the first node whose content description or text contains the label.
        fun <T> act(label: String, key: SemanticsPropertyKey<T>) = scene.render().let {
            scene.semanticsOwners.flatMap { o -> o.getAllSemanticsNodes(true) }.first { n -> key in n.config &&
                label in (n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() +
                    n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text }) }.config[key]
        }
        // The order matters: Rename opens the field labelled "SSH name", SetText fills it, and
        // Save commits the rename. Remove then works on the other row.
        act("Rename home", SemanticsActions.OnClick).action!!()
        act("SSH name", SemanticsActions.SetText).action!!(AnnotatedString("web-1"))
        act("Save", SemanticsActions.OnClick).action!!()
        act("Remove spare", SemanticsActions.OnClick).action!!()
        scene.close()
        // "home" was renamed in place to "web-1", and "spare" is gone.
        assertEquals(listOf("web-1"), c.sshNames.fresh(s.id)!!.sshNames.map { it.name })
    }
}
