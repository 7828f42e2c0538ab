package org.zalvotix.admin.web

import org.zalvotix.admin.vpn.VaultWebLogin

/**
 * What the vault says about a page address, in four shapes: [Matches] are the logins found,
 * [Locked] is the vault being shut, [Absent] is looked-up-and-found-nothing, and [Failed] is
 * the lookup erroring, which is not an answer at all.
 */
sealed interface FillLookup {
    object Absent : FillLookup
    object Locked : FillLookup
    class Matches(val logins: List<VaultWebLogin>) : FillLookup
    /**
     * Kept apart from Absent, so a lookup error is never read as "no logins for this site".
     */
    object Failed : FillLookup
}
