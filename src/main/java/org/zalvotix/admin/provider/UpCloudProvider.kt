package org.zalvotix.admin.provider

import org.zalvotix.admin.model.ProviderType
import org.zalvotix.admin.ovh.Catalogue
import org.zalvotix.admin.ovh.Place
import org.zalvotix.admin.ovh.Plan
import org.zalvotix.admin.platform.Platform
import org.zalvotix.admin.upcloud.UpCloudCatalogue
import org.zalvotix.admin.upcloud.UpCloudApi

/**
 * UpCloud as a [HostingProvider].
 *
 * Creating a server answers with its uuid, so [buy] returns that uuid as the
 * order reference and [newServerId] hands it back. UpCloud has no rescue
 * system: the disk is encrypted from a helper server instead.
 */
class UpCloudProvider(
    private val p: Platform,
    private val api: () -> UpCloudApi?,
) : HostingProvider {

    override val type = ProviderType.UPCLOUD
    override val name = "UpCloud"

    override val signUpUrl = "https://upcloud.com/products/cloud-servers/"
    override val creditHint =
        "New UpCloud customers can get free credit with their sign-up offers. " +
            "Check the offer on UpCloud's page before you buy."

    override val keyAtOrder = true

    override val emailsRescuePassword = false

    /**
     * UpCloud has no rescue system, so the disk is encrypted from a helper
     * server instead.
     */
    override val encryptsFromHelper = true

    /**
     * Every failure raised by this provider uses code 0 unless it passes on a HostFailure's own
     * code.
     */
    private fun connectedApi(): UpCloudApi =
        api() ?: throw HostFailure(0, "UpCloud is not connected")

    override fun plans(subsidiary: String, force: Boolean): Catalogue {
        val client = connectedApi()
        // The account is optional: the catalogue is drawn without it if it cannot be read.
        val account = runCatching { client.account() }.getOrNull()
        return UpCloudCatalogue.catalogue(
            client.plans(), client.zones(), client.monthlyPrices(), p.now(),
            account,
        )
    }

    override fun servers(): List<RemoteServer> {
        val client = connectedApi()
        // Without the zones the servers are still listed.
        val zones = runCatching { client.zones() }.getOrElse { emptyList() }
        // Memory is divided as whole numbers: 2048 MB gives "2 GB RAM", 1536 gives "1 GB RAM". A
        // disk size of 0 is left out, and so is any missing part, and the rest are joined with " ·
        // ".
        return client.servers().map { s ->
            val specs = listOfNotNull(
                s.cores?.let { "$it vCPU" },
                s.memoryMb?.let { "${it / 1024} GB RAM" },
                s.disks.firstOrNull { "disk" == it.type }
                    ?.sizeGb
                    ?.takeIf { it > 0 }
                    ?.let { "$it GB disk" },
            ).joinToString(" · ")
            RemoteServer(
                provider = ProviderType.UPCLOUD,
                id = s.uuid,
                // A server may have no title: fall back to its hostname, then its uuid.
                name = s.title.ifBlank { s.hostname.ifBlank { s.uuid } },
                ip = s.ip,
                plan = s.plan,
                specs = specs,
                place = s.zone?.let { UpCloudCatalogue.placeOf(it, zones) }?.let { "${it.city}, ${it.country}" },
                state = stateWords(s.state),
                null,
                null,
            )
        }
    }

    /**
     * Compares with the word that stateWords gives, not the raw "started", because servers() has
     * already translated the state.
     */
    override fun ready(server: RemoteServer): Boolean =
        !server.ip.isNullOrBlank() && "Running" == server.state

    override fun newServerId(purchase: Purchase): String? =
        // buy() returned the uuid itself; there is no task to look it up in.
        purchase.orderId

    override fun quote(plan: Plan, place: Place, subsidiary: String): Quote {
        val client = connectedApi()
        // What is sold now, not what was sold when the catalogue was drawn.
        if (client.plans().none { it.name == plan.code }) {
            throw HostFailure(0, "UpCloud no longer sells ${plan.name}")
        }
        // Prices are looked up by zone, then plan. A missing entry means the plan is not sold in
        // that zone.
        val price = client.monthlyPrices()[place.code]?.get(plan.code)
            ?: throw HostFailure(0, "UpCloud does not sell ${plan.name} in ${place.city}")
        // Checked at quote time so a missing Debian template shows up before anything is bought.
        client.debian() ?: throw HostFailure(0, "UpCloud has no Debian to install")
        return Quote(
            provider = ProviderType.UPCLOUD,
            // Plan and zone.
            cartId = "${plan.code}|${place.code}",
            plan = plan, place = place,
            currency = "EUR",
            withoutTax = price, withTax = price, withTaxText = null,
            contracts = listOf(
                "UpCloud's terms and conditions" to
                    "https://upcloud.com/terms-and-conditions",
            ),
            note = "No contract. A switched-off server still counts until it " +
                "is deleted. A small helper server runs for about 15 minutes " +
                "while the disk is encrypted; it costs a few cents.",
            hourly = true,
        )
    }

    override fun buy(quote: Quote, publicKey: String?): Purchase {
        // A blank key is refused before connecting, because the key is installed when the server
        // is created.
        val key = publicKey?.takeIf { it.isNotBlank() }
            ?: throw HostFailure(0, "Choose the SSH key first: UpCloud puts it on the new server.")
        val client = connectedApi()
        val tpl = client.debian() ?: throw HostFailure(0, "UpCloud has no Debian to install")
        // The plan is read again at purchase time, and its storage and tier come from UpCloud
        // rather than from the quote.
        val plan = client.plans().firstOrNull { it.name == quote.plan.code }
            ?: throw HostFailure(0, "UpCloud no longer sells ${quote.plan.name}")
        // Seconds modulo 1,000,000, so at most six digits: 1_700_000_123_456 / 1000 =
        // 1_700_000_123, and % 1_000_000 gives "zalvotix-123". Names can repeat; the uuid is
        // what identifies the server.
        val host = "zalvotix-${p.now() / 1000 % 1_000_000}"
        // The new server's uuid is the order reference; the disk is at least 10 GB.
        val uuid = client.create(
            host, plan.name, quote.place.code, tpl.uuid, plan.storageGb.coerceAtLeast(10),
            plan.tier, key,
        )
        return Purchase(orderId = uuid, payUrl = null)
    }

    override fun discardQuote(quote: Quote) {
        // Nothing to undo.
    }

    override fun restart(id: String) {
        connectedApi().restart(id)
    }

    override fun powerOn(id: String) {
        connectedApi().start(id)
    }

    override fun powerOff(id: String) {
        connectedApi().stop(id)
    }

    // --- Rescue ------------------------------------------------------------

    override fun rescue(id: String, on: Boolean, publicKey: String?) {
        // There is no rescue system to switch on; switching it off is a no-op.
        if (on) throw HostFailure(
            0,
            "UpCloud has no rescue system; the disk is encrypted from a helper server instead",
        )
    }

    // --- Reinstalling ------------------------------------------------------

    override fun reinstall(
        id: String,
        publicKey: String,
        step: (String) -> Unit,
        waitMs: Long,
        pollMs: Long,
    ) {
        // Only checks that the server is there: the disk is replaced when it
        // is encrypted from the helper.
        step("Checking the server")
        // The result is not used; the call only asks for the server.
        connectedApi().let { it.server(id) }
        step("The disk is replaced when it is encrypted")
    }

    // --- Encryption, from a helper server -----------------------------------

    override fun startHelper(
        id: String,
        publicKey: String,
        step: (String) -> Unit,
        waitMs: Long,
        pollMs: Long,
    ): Helper {
        val client = connectedApi()
        // This read of the server is kept: its state decides, on failure, whether the server is
        // started again.
        val target = client.server(id)
        val zone = target.zone
            ?: throw HostFailure(0, "UpCloud did not say where the server is")
        // The boot disk to be moved: what to encrypt on the helper, and where
        // it goes back to.
        val disk = target.disks.firstOrNull { "disk" == it.type && it.boot }
            ?: target.disks.firstOrNull { "disk" == it.type }
            ?: throw HostFailure(0, "The server has no disk to encrypt")
        val plan = UpCloudCatalogue.helperPlan(client.plans())
            ?: throw HostFailure(0, "UpCloud has no plan big enough for the helper server")
        val tpl = client.debian() ?: throw HostFailure(0, "UpCloud has no Debian to install")

        // The disk can only be taken from a stopped server.
        if ("stopped" != target.state) {
            step("Switching the server off")
            client.stop(id)
            client.waitServer(id, waitMs, pollMs, "switching the server off") {
                "stopped" == it.state
            }
        }
        // Starts the server again after a failure, true when that worked. target.state is the state
        // read before the server was switched off, so a server that was already off is left off.
        fun startAgain() = runCatching {
            if ("stopped" != target.state) {
                client.start(id)
                client.waitServer(id, waitMs, pollMs, "starting the server again") {
                    "started" == it.state
                }
            }
        }.isSuccess
        step("Starting a helper server")
        // The helper is created in the server's zone.
        val helperId = try {
            client.create(
                hostname = "lp-helper-${p.now() / 1000 % 1_000_000}",
                plan = plan.name, zone = zone, template = tpl.uuid,
                diskGb = plan.storageGb, tier = plan.tier, sshKey = publicKey,
                title = "ZalvoTix helper (deleted when the disk is encrypted)",
            )
        } catch (e: Exception) {
            // No helper was made: only the server is started again, and only if it was running.
            val back = startAgain()
            throw HostFailure(
                (e as? HostFailure)?.code ?: 0,
                (e.message ?: "The helper server could not be created") +
                    if (back) ". The server was left as it was."
                    else ". Left to do: the server could not be started again: start it in the UpCloud panel.",
            )
        }
        // The helper is usable only once it is started and has an IP.
        val helper = try {
            client.waitServer(helperId, waitMs, pollMs, "starting the helper") {
                "started" == it.state && !it.ip.isNullOrBlank()
            }
        } catch (e: Exception) {
            // Undo what can be undone, each step on its own so that one
            // failure neither hides the real error nor skips the rest.
            val gone = runCatching {
                if ("stopped" != client.server(helperId).state) {
                    // Hard stop: the helper never reached "started", so a normal shutdown may not
                    // be answered.
                    client.stop(helperId, hard = true)
                    // The wait is capped at one minute, so a waitMs of 300000 waits 60000 here.
                    client.waitServer(helperId, minOf(waitMs, 60_000L), pollMs, "switching the helper off") {
                        "stopped" == it.state
                    }
                }
                client.delete(helperId, withDisks = true)
            }.isSuccess
            val back = startAgain()
            // Tell what is left to do by hand.
            val left = listOfNotNull(
                if (gone) null else
                    "the helper server (its name starts with lp-helper-) could not be deleted: delete it in the UpCloud panel so it stops costing money",
                if (back) null else
                    "the server could not be started again: start it in the UpCloud panel",
            )
            // A HostFailure keeps its code and anything else gets 0. The message adds either that
            // all was undone or what is left to do by hand.
            throw HostFailure(
                (e as? HostFailure)?.code ?: 0,
                (e.message ?: "The helper server did not start") +
                    if (left.isEmpty()) ". The helper was deleted and the server is running again."
                    else ". Left to do: ${left.joinToString("; ")}.",
            )
        }
        return try {
            step("Moving the server's disk onto the helper")
            // Each move waits for the storage to be online again before the next step uses it.
            client.detach(id, disk.address)
            client.waitStorageOnline(disk.storage, waitMs, pollMs)
            // Attached to the helper as a plain disk, not its boot disk, so the helper still boots
            // from its own Debian disk.
            client.attach(helperId, disk.storage, "virtio", boot = false)
            client.waitStorageOnline(disk.storage, waitMs, pollMs)
            Helper(id = helperId, ip = helper.ip.orEmpty(), diskId = disk.storage, diskAddress = disk.address)
        } catch (e: Exception) {
            // The helper is already running: put the disk back, delete the
            // helper and start the server, then report the original error.
            abandonHelper(id, Helper(helperId, helper.ip.orEmpty(), disk.storage, disk.address), step, waitMs, pollMs)
            // abandonHelper never throws, so the caller still sees the error that made the move
            // fail.
            throw e
        }
    }

    /**
     * Put the disk back on the server, delete the helper, and start the
     * server again.
     *
     * This runs while another error is unwinding, so it never throws: what it
     * could not finish is told through [step].
     */
    override fun abandonHelper(id: String, helper: Helper, step: (String) -> Unit, waitMs: Long, pollMs: Long) {
        val client = connectedApi()
        try {
            step("Putting the disk back")
            takeDiskBack(client, helper, waitMs, pollMs)
            // Attach the disk only if the server does not have it already.
            val kept = client.server(id)
            // Checking first lets this run again after a partial cleanup without attaching the
            // disk twice.
            if (!kept.disks.any { it.storage == helper.diskId }) {
                client.attach(id, helper.diskId, helper.diskAddress, boot = true)
                client.waitStorageOnline(helper.diskId, waitMs, pollMs)
            }
            // Order matters: the helper is deleted with its storages, so the server's disk must
            // already be off the helper and back on the server.
            client.delete(helper.id, withDisks = true)
            step("Starting the server again")
            // A start failure has its own message: by then the disk is back and the helper is
            // gone, so only the start is left to do.
            try {
                client.start(id)
                client.waitServer(id, waitMs, pollMs, "starting the server again") {
                    "started" == it.state
                }
            } catch (e: Exception) {
                step("The server could not be started again. Start it in the UpCloud panel.")
            }
        } catch (e: Exception) {
            step(
                "Could not tidy up completely. Look in the UpCloud panel for a server whose name " +
                    "starts with lp-helper- and delete it, and check that your server has its disk " +
                    "and is switched on.",
            )
        }
    }

    /**
     * Take the disk off the helper, switching the helper off first. Nothing
     * is done if the helper cannot be read or no longer holds the disk.
     */
    private fun takeDiskBack(client: UpCloudApi, helper: Helper, waitMs: Long, pollMs: Long) {
        // A helper that can no longer be read is taken as gone, so cleanup carries on instead of
        // failing here.
        val hs = runCatching { client.server(helper.id) }.getOrNull() ?: return
        if ("stopped" != hs.state) {
            client.stop(helper.id)
            client.waitServer(helper.id, waitMs, pollMs, "switching the helper off") { "stopped" == it.state }
        }
        // The disk's address comes from the helper as read before it was switched off; if the
        // helper no longer holds the disk there is nothing to detach.
        val at = hs.disks.firstOrNull { it.storage == helper.diskId } ?: return
        client.detach(helper.id, at.address)
        client.waitStorageOnline(helper.diskId, waitMs, pollMs)
    }

    override fun finishHelper(
        id: String,
        helper: Helper,
        step: (String) -> Unit,
        waitMs: Long,
        pollMs: Long,
    ) {
        val client = connectedApi()
        step("Moving the disk back to the server")
        takeDiskBack(client, helper, waitMs, pollMs)
        // Reattached at the address it had on the server, as its boot disk.
        client.attach(id, helper.diskId, helper.diskAddress, boot = true)
        // The server is started only once its disk is online again.
        client.waitStorageOnline(helper.diskId, waitMs, pollMs)
        step("Starting the server from its encrypted disk")
        // The server was switched off to have its disk taken, so it is started, not restarted.
        client.start(id)
        client.waitServer(id, waitMs, pollMs, "starting the server") { "started" == it.state }
        step("Deleting the helper server")
        // A helper left behind only costs money: say so instead of failing.
        try {
            client.delete(helper.id, withDisks = true)
        } catch (e: Exception) {
            step("The helper server could not be deleted. Delete it in the UpCloud panel (its name starts with lp-helper-) so it stops costing money.")
        }
    }

    companion object {
        /**
         * Unknown states are shown with underscores turned into spaces and the first letter in
         * upper case, so "some_state" becomes "Some state".
         */
        fun stateWords(s: String): String = when (s) {
            "started" -> "Running"
            "stopped" -> "Switched off"
            "error" -> "Error"
            // The state a new server is built in.
            "maintenance" -> "Setting up"
            else -> s.replace('_', ' ').replaceFirstChar { it.uppercase() }
        }
    }
}
