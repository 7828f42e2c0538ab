package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server

/** An offer to link two services: send mail through, or back up on, the target. Two offers
 *  for the same kind and pair share the same [key]. */
class LinkOffer(val kind: AddKind, val source: Server, val target: Server) {
    /**
     * The order is significant: kind "mail", source 3, target 7 gives "mail:3:7", while swapping
     * the pair gives "mail:7:3", a different offer.
     */
    val key get() = "${kind.id}:${source.id}:${target.id}"
    val title get() =
        if (kind == AddKind.MAIL) "Send ${source.name}'s mail through ${target.name}?"
        else "Back up ${source.name} on ${target.name}?"
    val yes get() =
        if (kind == AddKind.MAIL) "Send its mail through it" else "Back it up here"
}
