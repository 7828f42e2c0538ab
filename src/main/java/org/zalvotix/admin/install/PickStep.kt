/*
 * Lets the RENT path adopt a server already in the hosting account. look counts it done once a
 * server id is set and the wizard isn't buying. act matches the chosen remoteId in hub.remoteList
 * and hands it to pickExisting. verify only checks that a server id exists.
 */
package org.zalvotix.admin.install

/**
 * Étape de la voie LOUER : choisir un serveur existant dans le compte hébergeur.
 */
object PickStep : Step() {
    override val id = "pick"
    override val title = "Choose the server"

    override fun applies(x: StepCtx) = x.path == PathId.RENT
    override fun look(x: StepCtx): StepStatus =
        if (x.c.wizard.serverId != null && !x.c.wizard.buying) StepStatus.Done(x.c.wizard.serverName)
        else StepStatus.ToDo

    override fun explain(x: StepCtx) = Explain(
        question = "Choose the server",
        body = "A server in your ${x.c.wizard.hub.provider.name} account.",
    )

    override suspend fun act(x: StepCtx, choice: StepChoice, progress: (String) -> Unit): ActResult {
        val hub = x.c.wizard.hub
        // A missing or unmatched remoteId fails before any wizard state changes.
        val srv = hub.remoteList.firstOrNull { it.id == choice.values["remoteId"] }
            ?: return ActResult.Failed("That server isn't in your ${hub.provider.name} account.")
        x.c.wizard.pickExisting(srv)
        // The server id is read after pickExisting; the label falls back to the id when the name
        // is blank.
        return ActResult.Ok(srv.name.ifBlank { srv.id }, serverId = x.c.wizard.serverId)
    }

    override suspend fun verify(x: StepCtx): Verified =
        Verified(x.c.wizard.serverId != null, "")
}
