package org.zalvotix.admin.app

import org.zalvotix.admin.model.MovePick

/** Where a moved service goes: a new server from a pick, a server you already
 *  have, or a slot on a host you rent. */
sealed class MoveTarget {
    class New(val pick: MovePick) : MoveTarget()
    class Existing(val serverId: String) : MoveTarget()
    /**
     * Both ids are kept: the host that is rented and the slot's own id on that host.
     */
    class Rented(val hostId: String, val remoteId: String) : MoveTarget()
}
