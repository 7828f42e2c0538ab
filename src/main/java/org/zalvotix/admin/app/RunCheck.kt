package org.zalvotix.admin.app

import org.zalvotix.admin.domains.CheckRow
import org.zalvotix.admin.domains.MailCheck
import org.zalvotix.admin.domains.MailSpec
import org.zalvotix.admin.domains.TemplateResult

// Check the template's mail edits against what DNS shows now.
internal suspend fun runCheck(
    t: TemplateResult,
    d: String,
    spec: MailSpec,
    hub: DomainsHub,
): List<CheckRow> =
    MailCheck.run(t.edits, d, spec.mailHost, spec.ipv4, hub.c.worldDns)
