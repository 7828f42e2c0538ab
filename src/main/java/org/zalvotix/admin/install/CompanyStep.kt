/*
 * Connects the hosting company chosen as the installer's provider, and only on fresh paths. hub
 * looks up the company again on every call, so look, explain and verify always use the current
 * provider and its connected flag. act needs the secrets store first, then opens either the OVH
 * screen or that provider's connection in place, and verify later checks whether the connection
 * took hold.
 */
package org.zalvotix.admin.install

import org.zalvotix.admin.app.HostHub
import org.zalvotix.admin.app.LibreVaultNeeded
import org.zalvotix.admin.app.Screen
import org.zalvotix.admin.brand.Brand

/**
 * Connect the hosting company when there is no server yet, so one can be ordered.
 */
object CompanyStep : Step() {
    override val id = "company"
    override val title = "Hosting account"
    override fun applies(x: StepCtx) = x.path.fresh

    private fun hub(x: StepCtx): HostHub = x.c.host(x.c.installer.provider)

    override fun look(x: StepCtx) =
        if (hub(x).connected) StepStatus.Done("${hub(x).provider.name} is connected")
        else StepStatus.ToDo

    override fun explain(x: StepCtx) = Explain(
        question = "Connect ${hub(x).provider.name}",
        body = "The price and the order come from your ${hub(x).provider.name} account.",
        info = Brand.name + " asks " + hub(x).provider.name +
            " for a key with limited rights. The key is kept by LibreVault, never in the server list.",
    )

    override suspend fun act(x: StepCtx, choice: StepChoice, progress: (String) -> Unit): ActResult {
        // Nothing is opened until secrets are available, because the key has to be kept there.
        if (!x.c.secretsAvailable) return ActResult.NeedsKeeper(LibreVaultNeeded.line(x.c.secrets.status))

        val h = hub(x)
        // OVH has its own screen. The others open their connection in place.
        if (h.id == "ovh") x.c.screen = Screen.ConnectOvh
        else x.c.providers.open(h.id)
        // Ok only means the connection was opened, not that the account is connected; verify
        // checks that.
        return ActResult.Ok("Opened the ${h.provider.name} connection.")
    }

    override suspend fun verify(x: StepCtx) = Verified(
        hub(x).connected,
        if (hub(x).connected) "${hub(x).provider.name} is connected."
        else "${hub(x).provider.name} is not connected yet.",
    )
}
