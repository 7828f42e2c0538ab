package org.zalvotix.admin.ui

import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.status.SshMode

const val THIS_PC_LABEL = "On this PC · added by you"

fun here(c: Controller) = if (c.p.device.kind == "android") "phone" else "computer"

// Setup is offered when this device can run SSH, has not listed its own key and is not enrolled or a member.
fun sshKeyView(c: Controller, s: Server): SshKeyView {
    val lines = linesOf(c, s)
    val onThisDeviceListed = lines.any { it.you }
    // Besides stored key facts, setup also shows after a failed check with no facts stored. With
    // no facts and no check yet, or an OK check, it stays hidden.
    val showSetup = c.p.device.canRunSsh &&
        (c.settings.keyFacts[s.id] != null || readFailed(c, s)) &&
        !onThisDeviceListed && !c.enroll.enrolledOn(s) && s.paired?.isMember() != true
    return SshKeyView(showSetup, lines.map { it.name })
}

// True when no key facts are stored and the last SSH check did not succeed.
fun readFailed(c: Controller, s: Server): Boolean =
    c.settings.keyFacts[s.id] == null && c.sshMode[s.id].let { it != null && it != SshMode.OK }

fun keysLine(c: Controller, s: Server): String? {
    val paired = s.paired
    val reachable = c.sshMode[s.id] == SshMode.OK
    // The line is omitted only when the server is unpaired, unreachable and has no key
    // fingerprint. Any one of these shows it.
    if (paired == null && !reachable && s.keyFp == null) return null
    val parts = NeedsYou.access(c, s).map { a ->
        "${a.name} ${if (a.ok) "✓" else "✗"}${a.note?.let { " ($it)" } ?: ""}"
    }
    return "This ${here(c)}: " + parts.joinToString(" · ")
}
