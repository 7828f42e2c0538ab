/*
 * Offers an optional step that links a server to its account at its hosting company. It applies
 * only to servers not paired as a member, and only when an account is already linked or the
 * company entry is marked linkable. look reports Done for a linked account or a matching OVH
 * account. act stores the choice, then tries to record the provider. verify accepts only a Done
 * result from detect.
 */
package org.zalvotix.admin.install

import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.model.ProviderType

object HostingCompanyStep : Step() {
    override val id = "hostco"
    override val title = "Hosting company"
    override fun optional(x: StepCtx) = true
    override fun skipNote(x: StepCtx) = "Nothing changes. You can link it later from Setup."
    override fun applies(x: StepCtx): Boolean {
        val s = x.server ?: return false
        if (s.paired?.isMember == true) return false          // someone else's: not ours to link
        return linkedAccount(x, id) != null
            || x.c.companies.hosting[s.id]?.linkable == true
    }

    override fun look(x: StepCtx): StepStatus {
        // A linked account is checked first, and its display name becomes the Done text.
        linkedAccount(x, id)?.let { return StepStatus.Done(x.c.providers.displayName(it)) }
        // An OVH account on the server that matches one of the app's accounts counts as linked.
        val s = x.server
        // All three must hold: an OVH provider, an account id, and an app account with that id.
        if (s != null && s.provider.type == ProviderType.OVH
            && s.provider.accountId != null
            && x.c.accounts.any { it.id == s.provider.accountId }) {
            return StepStatus.Done(x.c.providers.displayName("ovh"))
        }
        return StepStatus.ToDo
    }

    override suspend fun act(x: StepCtx, choice: StepChoice, progress: (String) -> Unit): ActResult {
        if (choice.id == "keep") {
            x.choose(id, "keep")                              // "no": not linked
            return ActResult.Ok("Left as it is.")
        }
        x.choose(id, choice.id)
        runCatching { recordProvider(x, choice.id, progress) }
        // A failed link does not stop anything: `look` still reports it as to do.
        return ActResult.Ok("Linked.")
    }

    override suspend fun verify(x: StepCtx) = Verified(detect(x) is StepStatus.Done)

    override fun explain(x: StepCtx) = Explain(
        "Link its hosting company", "Found by its address.",
        info = "${Brand.name} finds who hosts this server from its " +
            "public address, with no login. Linking it to your login there lets the app ask " +
            "that company about the server.",
        doneTitle = "Hosting company",
    )
}
