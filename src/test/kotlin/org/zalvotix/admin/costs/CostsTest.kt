/*
 * Checks Costs: merging hand entries into detected cost lines, totals per currency, renewal
 * reminders and plain dates and money, all with fixed inputs.
 */
package org.zalvotix.admin.costs

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class CostsTest {
    /**
     * The key is also the label and the kind is always server; only amount, currency, period and
     * days change.
     */
    private fun line(key: String, amount: Double?, period: String, currency: String = "EUR", days: Int? = null) =
        CostLine(key, key, "server", amount, currency, period, null, days, null, true, "")

    @Test
    fun `a hand entry corrects a detected line and an unmatched entry is added`() {
        val found = listOf(CostLine("server:a", "Box", "server", null, "EUR", "month", "2027-01-10", null, null, true, "", source = "ovh"))
        // The date lookup turns 2027-01-10 into 25 days and returns null for anything else.
        val merged = Costs.merge(found, listOf(CostEntry("server:a", amount = 5.0), CostEntry("domain:example.org", period = "year")), { if (it == "2027-01-10") 25 else null })
        assertEquals(listOf("server:a", "domain:example.org"), merged.map { it.key })
        assertEquals(5.0, merged[0].amount)
        // daysLeft comes from the date lookup, while the source stays the detected one.
        assertEquals(25, merged[0].daysLeft)
        assertEquals("ovh", merged[0].source)
        // The unmatched entry's key splits at the colon into kind and label.
        assertEquals("example.org", merged[1].label)
        assertEquals("domain", merged[1].kind)
    }

    @Test
    fun `an entry that only names the server keeps the detected yearly price yearly`() {
        val found = listOf(CostLine("domain:example.org", "example.org", "domain", 12.0, "USD", "year", null, null, null, true, ""))
        val merged = Costs.merge(found, listOf(CostEntry("domain:example.org", serverId = "s1")), { null })
        assertEquals("year", merged.single().period)
        // Totals are monthly then yearly: 12 a year gives 1.0 and 12.0.
        assertEquals(1.0 to 12.0, Costs.totals(merged)["USD"])
    }

    @Test
    fun `totals stay per currency and leave one-off costs out`() {
        // EUR: 10 a month gives 10 and 120, and 120 a year gives 10 and 120, so 20 and 240; the
        // one-off and the unpriced lines add nothing.
        val t = Costs.totals(listOf(line("a", 10.0, "month"), line("b", 120.0, "year"), line("c", 50.0, "once"), line("d", 3.0, "month", "USD"), line("e", null, "month")))
        assertEquals(20.0 to 240.0, t["EUR"])
        assertEquals(3.0 to 36.0, t["USD"])
        // The line with no amount counts as unpriced.
        assertEquals(1, Costs.unpriced(listOf(line("e", null, "month"))))
    }

    @Test
    fun `a renewal is reminded once per window`() {
        val lines = listOf(line("a", 1.0, "month", days = 10), line("b", 1.0, "month", days = 40), line("c", 1.0, "month", days = -2))
        val due = Costs.due(lines, emptySet())
        // 10 days falls in the 14-day window, 40 days in none, and -2 days in the overdue window
        // of -1.
        assertEquals(listOf("a" to 14, "c" to -1), due.map { it.key to it.threshold })
        // Passing the first reminder's id as already sent leaves only c.
        assertEquals(listOf("c"), Costs.due(lines, setOf(due[0].id)).map { it.key })
    }

    @Test
    fun `dates and money read plainly`() {
        assertEquals(1970, Costs.yearOf(0))
        assertEquals(2024, Costs.yearOf(1_709_164_800_000)) // 2024-02-29
        // The year is shown only when it differs from the given one.
        assertEquals("7 Mar", Costs.plainDate("2026-03-07", 2026))
        assertEquals("7 Mar 2027", Costs.plainDate("2027-03-07", 2026))
        // A date with month 13 is returned unchanged.
        assertEquals("2026-13-07", Costs.plainDate("2026-13-07", 2026))
        assertEquals("€88.40", Costs.money(88.4, "EUR"))
    }
}
