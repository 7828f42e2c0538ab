/*
 * Reports no main SSH client configuration and returns no included files for any pattern.
 */
package org.zalvotix.admin.demo

import org.zalvotix.admin.platform.SshConfigReader

/** No client configuration to read. */
internal object DemoSshConfig : SshConfigReader {
    override fun main(): String? = null
    override fun include(pattern: String): List<String> = emptyList()
}
