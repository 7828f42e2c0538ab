package org.zalvotix.admin.ui

import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.model.Server

// Builds the server key status line: it collects the access parts that are missing and describes
// what is still pending, unknown or not yet set up on the server.
fun serverKeysLine(c: Controller, s: Server): Pair<String, Boolean?> {
    val keys = if (c.keysLine(s) != null) NeedsYou.access(c, s) else emptyList()
    val bad = keys.filter { it.known && !it.ok }
    val stray = NeedsCount.keysUnknown(c, s)
    val notSetUp = c.p.device.canRunSsh && s.paired?.isMember != true && !c.enroll.enrolledOn(s) && keys.isEmpty()
    val parts = ArrayList<String>()
    if (notSetUp) parts += "This ${here(c)} isn't on it yet"
    val stillChecking = keys.any { !it.known }
    when {
        keys.isEmpty() -> Unit
        // A known missing key outranks unchecked ones, so "Checking…" shows only when nothing is
        // missing yet.
        bad.isEmpty() && stillChecking -> parts += "Checking…"
        bad.isEmpty() -> parts += "All ${keys.size} ready"
        else -> parts += "${keys.size - bad.size} of ${keys.size} ready · " +
            bad.joinToString(", ") { serverKeysLineLabel(c, it) } + " missing"
    }
    if (stray > 0) parts += if (stray == 1) "1 unknown key" else "$stray unknown keys"
    if (parts.isEmpty()) return "Nothing to check yet" to null
    val label = parts.joinToString(" · ").replaceFirstChar { it.uppercase() }
    // Null while keys are still being checked and none is missing; true only when every key is
    // ready, there are no unknown keys and this device is set up.
    return label to if (keys.isNotEmpty() && bad.isEmpty() && stillChecking) null
        else keys.isNotEmpty() && bad.isEmpty() && stray == 0 && !notSetUp
}
