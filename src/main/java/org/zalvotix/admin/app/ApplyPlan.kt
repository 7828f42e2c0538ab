package org.zalvotix.admin.app

import org.zalvotix.admin.domains.Applied
import org.zalvotix.admin.domains.DnsEngine
import org.zalvotix.admin.domains.Plan

/** Apply the plan through the engine, with the hub's plan reason. */
suspend fun DomainsHub.applyPlan(engine: DnsEngine, domain: String, plan: Plan): Applied =
    engine.apply(domain, plan, planReason)
