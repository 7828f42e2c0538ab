package org.zalvotix.admin.app

import org.zalvotix.admin.platform.SshConfigReader

/** The Include resolver: reads included SSH config files through the platform's reader. */
internal class SshConfigInclude(private val reader: SshConfigReader) : (String) -> List<String> {
    /**
     * Each included path goes to the reader unchanged.
     */
    override fun invoke(path: String): List<String> = reader.include(path)
}
