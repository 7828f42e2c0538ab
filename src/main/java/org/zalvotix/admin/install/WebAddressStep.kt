/*
 * Judges the server's web addresses by turning each of its domains into a state and folding those
 * states into one step status. The order of checks in look matters: parked, then unchecked, then
 * misdirected, then incomplete. act only moves the app to the domain screen.
 */
package org.zalvotix.admin.install

import org.zalvotix.admin.app.Screen
import org.zalvotix.admin.app.ServerSection
import org.zalvotix.admin.brand.Brand

/** Step for the server's web address; it applies wherever the domain step does. */
object WebAddressStep : Step() {
    override val id = "webaddress"
    override val title = "Web address"

    override fun applies(x: StepCtx) = DomainStep.applies(x)
    override fun optional(x: StepCtx) = true
    override fun skipNote(x: StepCtx) = "The server stays reachable by its address."

    /** One state per domain of this server. */
    fun all(x: StepCtx): List<WebAddressState> = DomainStep.domainsOf(x).map { domain ->
        WebAddresses.of(x, domain)
    }

    override fun look(x: StepCtx): StepStatus {
        val all = all(x)
        // A server with no domains counts as not yet done.
        if (all.isEmpty()) return StepStatus.ToDo
        val live = all.filter { !it.parked }
        // All addresses parked still counts as done, labelled by name for one domain or by count
        // otherwise.
        if (live.isEmpty()) {
            return StepStatus.Done(
                if (all.size == 1) "${all.first().domain} \u00b7 parked"
                else "${all.size} addresses, none in use")
        }

        // Some addresses have not been checked yet.
        if (live.any { it.unchecked }) return StepStatus.ToDo

        // Null records are not a misdirection here. They fall through to the to-do check below,
        // and only the first stray domain is named.
        val stray = live.firstOrNull { s -> (s.records?.isNotEmpty() == true) && !s.points }
        if (stray != null) {
            return StepStatus.Wrong("${stray.domain} doesn't point at this server yet.")
        }
        if (live.any { s -> (s.toImprove > 0) || (s.records == null) }) return StepStatus.ToDo

        return StepStatus.Done(
            if (live.size == 1) "${live.first().domain} \u00b7 works"
            else "${live.size} addresses, all working")
    }

    override fun explain(x: StepCtx) = Explain(
        "Web address",
        "The name this server answers to, and the DNS records that point it here.",
        info = "You own the name where you bought it. Its DNS is a separate list that says where the name points. With the DNS company linked, ${Brand.name} adds and fixes the records by itself.",
    )

    override suspend fun act(x: StepCtx, choice: StepChoice, progress: (String) -> Unit): ActResult {
        // Nothing on the server changes; the app just opens the domains section on the home
        // screen.
        x.c.section = ServerSection.DOMAINS; x.c.screen = Screen.Home
        return ActResult.Ok()
    }

    override suspend fun verify(x: StepCtx) = Verified(detect(x) is StepStatus.Done)
}
