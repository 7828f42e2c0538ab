/*
 * Checks that AlphaVpsParse.cpuOf reads the core count whether the number is joined to vCPU or
 * spaced from it.
 */
package org.zalvotix.admin.alphavps

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class AlphaVpsParseTest {
    @Test
    fun `a core count written onto the word is read`() {
        assertEquals(2, AlphaVpsParse.cpuOf("2vCPU 2Cores, 4GB RAM, 40GB NVMe SSD"))
        assertEquals(4, AlphaVpsParse.cpuOf("4 vCPU (Intel Xeon)"))
    }
}
