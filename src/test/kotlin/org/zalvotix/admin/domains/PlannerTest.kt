/*
 * Checks Planner.plan, whose arguments are the zone, live records, edits, records the app wrote
 * before and a check of which types the host supports, and Planner.restoreEdits. It covers adds,
 * records the app did not write, SPF and apex CNAME rules, a delete followed by an add,
 * unsupported types and restores from a backup.
 */
package org.zalvotix.admin.domains

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class PlannerTest {
    /**
     * The host accepts every record type.
     */
    private val all: (String) -> Boolean = { true }

    @Test
    fun `a wanted record missing from the zone becomes one change to apply`() {
        val plan = Planner.plan("example.org", emptyList(), listOf(Edit("www", "a", EditMode.SET, values = listOf("192.0.2.10"))), emptyList(), all)
        assertTrue(plan.canApply)
        assertEquals(ChangeKind.ADD, plan.changes.single().kind)
        // The type "a" is upper-cased, and the TTL of 3600 is filled in.
        assertEquals(RRset("www", "A", 3600, listOf("192.0.2.10")), plan.changes.single().after)
    }

    @Test
    fun `records this app did not write are left alone unless the edit is explicit`() {
        val live = listOf(RRset("www", "A", 3600, listOf("192.0.2.1")))
        val edit = Edit("www", "A", EditMode.SET, values = listOf("192.0.2.2"))
        // The live record is missing from the written list, so the plan cannot apply.
        val quiet = Planner.plan("example.org", live, listOf(edit), emptyList(), all)
        assertFalse(quiet.canApply)
        // Once the record is listed as written by the app, the change applies and touches nothing
        // foreign.
        val ours = Planner.plan("example.org", live, listOf(edit), live, all)
        assertTrue(ours.canApply)
        assertFalse(ours.changes.single().touchesForeign)
        // An explicit edit applies even over a foreign record, and is flagged as touching it.
        val told = Planner.plan("example.org", live, listOf(edit.copy(explicit = true)), emptyList(), all)
        assertTrue(told.canApply)
        assertTrue(told.changes.single().touchesForeign)
    }

    @Test
    fun `a second SPF record or an alias on the bare name is refused`() {
        val live = listOf(RRset("@", "TXT", 3600, listOf("v=spf1 mx -all")))
        // A second SPF over a foreign SPF is refused.
        val spf = Planner.plan("example.org", live, listOf(Edit("@", "TXT", EditMode.ADD, values = listOf("v=spf1 a -all"))), emptyList(), all)
        assertFalse(spf.canApply)
        // When the existing SPF was written by the app, the add replaces it and only the new value
        // remains.
        val mine = Planner.plan("example.org", live, listOf(Edit("@", "TXT", EditMode.ADD, values = listOf("v=spf1 a -all"))), live, all)
        assertEquals(listOf("v=spf1 a -all"), mine.changes.single().after!!.values)
        // A CNAME on the bare name is refused.
        val apex = Planner.plan("example.org", emptyList(), listOf(Edit("@", "CNAME", EditMode.SET, values = listOf("host.example.net"))), emptyList(), all)
        assertFalse(apex.canApply)
    }

    @Test
    fun `a delete then an add on one name leaves only the added value`() {
        val live = listOf(RRset("www", "A", 3600, listOf("192.0.2.1")))
        val edits = listOf(Edit("www", "A", EditMode.DELETE), Edit("www", "A", EditMode.ADD, values = listOf("192.0.2.2")))
        // The delete and the add fold into one change.
        val plan = Planner.plan("example.org", live, edits, live, all)
        assertEquals(listOf("192.0.2.2"), plan.changes.single().after!!.values)
    }

    @Test
    fun `an edit the host cannot hold blocks, or is skipped when optional`() {
        val edit = Edit("@", "CAA", EditMode.SET, values = listOf("0 issue \"letsencrypt.org\""))
        // The supports check rejects CAA, so the required edit blocks.
        assertFalse(Planner.plan("example.org", emptyList(), listOf(edit), emptyList(), { it != "CAA" }).blockers.isEmpty())
        // Marked optional, the same edit gives no blocker and one warning.
        val optional = Planner.plan("example.org", emptyList(), listOf(edit.copy(optional = true)), emptyList(), { it != "CAA" })
        assertTrue(optional.blockers.isEmpty())
        assertEquals(1, optional.warnings.size)
    }

    @Test
    fun `a restore sets back what changed and removes what the backup did not hold`() {
        val backup = listOf(RRset("www", "A", 3600, listOf("192.0.2.1")))
        val now = listOf(RRset("www", "A", 3600, listOf("192.0.2.9")), RRset("new", "A", 3600, listOf("192.0.2.5")))
        val edits = Planner.restoreEdits(now, backup, emptySet())
        // The changed www is set back, and "new", which the backup lacks, is deleted.
        assertEquals(listOf(EditMode.SET to "www", EditMode.DELETE to "new"), edits.map { it.mode to it.name })
        // Keys of the form name|TYPE in the third argument are left out of the restore.
        assertTrue(Planner.restoreEdits(now, backup, setOf("www|A", "new|A")).isEmpty())
    }
}
