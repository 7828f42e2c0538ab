package org.zalvotix.admin.install

import org.zalvotix.admin.app.Badge
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.model.Server

/**
 * What the steps have left for a server, for the taskbar badge.
 *
 * Uses [Engine.left] to count what is left.
 */
object StepsBadge {

    fun of(c: Controller, s: Server, except: Set<String> = emptySet()): Badge {
        val x = StepCtx(c, s.id)
        // Nothing to show until the steps are known for this server.
        if (!Engine.known(x)) return Badge.None
        val n = Engine.left(x, except)
        // A count shows even while checks run; Done shows only when nothing is left and nothing is
        // checking.
        return when {
            n > 0 -> Badge.Left(n)
            // It is still checking, so it does not know the answer yet.
            Engine.anyChecking(x) -> Badge.None
            else -> Badge.Done
        }
    }
}
