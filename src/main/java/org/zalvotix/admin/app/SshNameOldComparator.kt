/*
 * Orders SshName values by their `old` field's natural ordering.
 */
package org.zalvotix.admin.app

import org.zalvotix.admin.model.SshName

internal class SshNameOldComparator : Comparator<SshName> {
    override fun compare(a: SshName, b: SshName): Int = compareValues(a.old, b.old)
}
