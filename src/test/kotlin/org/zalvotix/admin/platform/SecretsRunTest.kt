/*
 * Checks the package's run helper: a finished command returns its exit code and output, and one
 * still running at its timeout returns -1 with empty output, long before it would end.
 */
package org.zalvotix.admin.platform

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SecretsRunTest {
    @Test
    fun `a tool still running at its timeout is stopped and answers -1`() {
        assertEquals(0 to "hi\n", run(listOf("echo", "hi")))
        val t0 = System.currentTimeMillis()
        assertEquals(-1 to "", run(listOf("sleep", "5"), timeoutSec = 1))
        assertTrue(System.currentTimeMillis() - t0 < 4000)
    }
}
