package org.zalvotix.admin.ui

import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.install.DomainFacts
import org.zalvotix.admin.install.Installer

/** Detects the facts for [d] and applies them only if the chosen domain is still [d]. */
internal suspend fun detectDomain(c: Controller, d: String, ins: Installer) {
    val f: DomainFacts = c.domains.detect(d)
    // The choice may change while detect suspends; a stale result is dropped and detecting stays
    // untouched.
    if (ins.choice.domain == d) { ins.facts = f; ins.detecting = false }
}
