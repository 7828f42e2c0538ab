package org.zalvotix.admin.platform

import java.io.File
import java.util.Comparator

/**
 * Orders SSH public key files newest first (by last-modified time, descending).
 */
class SshPublicKeyComparator : Comparator<File> {
    /**
     * Comparing b before a sorts newer files first; missing files report 0 and sort last.
     */
    override fun compare(a: File, b: File): Int = compareValues(b.lastModified(), a.lastModified())
}
