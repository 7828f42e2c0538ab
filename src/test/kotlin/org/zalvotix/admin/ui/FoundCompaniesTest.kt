/*
 * Checks foundCompanies on a DemoPlatform controller: two domain companies with no catalogue id
 * each appear as a row of their own, in the order shown.
 */
package org.zalvotix.admin.ui

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.zalvotix.admin.app.FoundCompany
import org.zalvotix.admin.demo.DemoPlatform
import org.zalvotix.admin.platform.Device
import org.zalvotix.admin.platform.JvmCrypto

/** G24: the companies found for your domains that you have not linked. */
class FoundCompaniesTest {
    @Test
    fun `each domain company outside the catalogue gets a row of its own`() {
        val c = DemoPlatform.controller(JvmCrypto, Device())
        c.companies.domain["a.example"] = FoundCompany(null, "Acme Names", "a.example")
        c.companies.domain["b.example"] = FoundCompany(null, "Zeta Registrar", "b.example")
        // Rows with a null id are the ones outside the catalogue, so the filter leaves out
        // catalogue rows.
        val rows = foundCompanies(c).filter { it.id == null }.map { it.name }
        assertEquals(listOf("Acme Names", "Zeta Registrar"), rows)
    }
}
