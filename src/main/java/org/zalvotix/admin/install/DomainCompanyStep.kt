package org.zalvotix.admin.install

/**
 * Linking the login for the company a domain was bought at. The company is
 * found from the domain's public records with no login; linking the login
 * there is optional and can be done later from Setup.
 */
object DomainCompanyStep : Step() {
    override val id = "domainco"
    override val title = "Domain company"

    override fun optional(x: StepCtx) = true
    // Being left out changes nothing about the server.
    override fun skipNote(x: StepCtx) = "Nothing changes. You can link it later from Setup."

    // Not for a server already joined as a member. A server already linked
    // keeps the step; otherwise it applies only when one of its domains has
    // a company that can be linked.
    override fun applies(x: StepCtx): Boolean {
        val s = x.server ?: return false
        // The member check runs before the linked check, so a member server loses the step even
        // when a login is already linked.
        if (s.paired?.isMember == true) return false
        if (linkedAccount(x, id) != null) return true
        // A domain with no company entry, or with linkable unset, counts as not linkable.
        return DomainStep.domainsOf(x).any { x.c.companies.domain[it]?.linkable == true }
    }

    override fun look(x: StepCtx): StepStatus {
        val name = linkedAccount(x, id)
        return if (name != null) StepStatus.Done(x.c.providers.displayName(name))
        else StepStatus.ToDo
    }

    override fun explain(x: StepCtx): Explain = Explain(
        question = "Link its domain company",
        body = "Found by its domain.",
        info =
            "The company a domain was bought at is found from public records, with no login. Linking your login there lets the app see its renewal and keep its records right.",
        infoTitle = "Domain company",
    )

    override suspend fun act(x: StepCtx, choice: StepChoice, progress: (String) -> Unit): ActResult {
        // Keep stores the choice but records no provider.
        if (choice.id == "keep") {
            x.choose(id, "keep")
            return ActResult.Ok("Left as it is.")
        }
        x.choose(id, choice.id)
        // A failure while recording the provider is ignored; the choice
        // above is already stored.
        runCatching { recordProvider(x, choice.id, progress) }
        return ActResult.Ok("Linked.")
    }

    /**
     * Judged afresh, since act returns Ok even when recording the provider failed.
     */
    override suspend fun verify(x: StepCtx): Verified =
        Verified(detect(x) is StepStatus.Done)
}
