@file:JvmName("ServerChecksKt")

package org.zalvotix.admin.install

import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.LibreVaultNeeded

// The default answer for a keeper check: leave things as they are.
internal val KEEP_IT = StepChoice(
    id      = "keep",
    label   = "Keep it as it is",
    hint    = "Nothing changes.",
    default = true,
)

/**
 * No keeper and a pending keeper give the same status. Both show the wait line with keep as the
 * only choice, so nothing changes.
 */
internal fun noKeeper(c: Controller) = StepStatus.Found(LibreVaultNeeded.waitLine(c), listOf(KEEP_IT))
internal fun waitKeeper(c: Controller) = StepStatus.Found(LibreVaultNeeded.waitLine(c), listOf(KEEP_IT))

/** True when there is a server and it is not paired as a member. */
internal fun admin(x: StepCtx) = x.server?.let { it.paired?.isMember != true } ?: false

/** True when the server has an address or an SSH alias to reach it by. */
internal fun reachable(x: StepCtx) = x.server?.host?.isBlank() == false || x.server?.sshAlias != null
