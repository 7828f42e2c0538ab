package org.zalvotix.admin.provider

import org.zalvotix.admin.model.ProviderType
import org.zalvotix.admin.ovh.Catalogue
import org.zalvotix.admin.ovh.Place
import org.zalvotix.admin.ovh.Plan

/**
 * The operations of ordering and managing a dedicated server, gathered behind
 * one shape so that each host supplies its own implementation.
 */
interface HostingProvider {
    /**
     * Which kind of provider this is. There is no default, so each implementation must give its
     * own.
     */
    val type: ProviderType
    /**
     * The provider's name as users see it. It is also written into the default refusals below, so
     * a resize or helper request to a provider that lacks them names that provider in the
     * HostFailure message.
     */
    val name: String

    /** Where the user signs up with this provider. */
    val signUpUrl: String

    /** A hint about credit or payment shown for this provider. */
    val creditHint: String

    /**
     * Names of sign-in shops this provider logs in through, by which to narrow
     * the shop picker; empty by default.
     */
    val shops: List<String> get() = emptyList()

    /** Whether the SSH key is passed along with the order itself. */
    val keyAtOrder: Boolean get() = false

    /** Whether the provider emails the rescue password itself. */
    val emailsRescuePassword: Boolean get() = true

    /** Whether this provider offers a rescue system. */
    val hasRescue: Boolean get() = true

    /** Whether reinstalling with a key leaves that key registered with the provider. */
    val reinstallDropsKey: Boolean get() = false

    /** Whether the server is paid on the provider's own site rather than through the API. */
    val paysOnTheirSite: Boolean get() = false

    /** How to reach a server waiting in rescue; null where there is none. */
    fun rescueLogin(id: String): RescueLogin? = null

    /** A command that only a rescue system can answer; null where there is none. */
    val rescueProbe: String? get() = null

    /** Reads the output of [rescueProbe] and names what is wrong, or null if nothing is. */
    fun rescueProblem(out: String): String? = null

    /** How the provider names the wider rights needed, for messages; null by default. */
    val widerRights: String? get() = null

    /** Called once an order has settled. Nothing is owed by default. */
    fun orderSettled() {}

    /** Called when a session is given up. Nothing is owed by default. */
    fun endSession() {}

    /** Plans kept from an earlier fetch for [subsidiary]; null where there are none. */
    fun stalePlans(subsidiary: String): Catalogue? = null

    /** The id of the server this purchase became, or null if it is not known. */
    fun newServerId(purchase: Purchase): String? = null

    /** Whether the provider will accept server-level operations on [server]. */
    fun ready(server: RemoteServer): Boolean = true

    /** Catalogue of plans for [subsidiary]. Throws HostFailure. */
    fun plans(subsidiary: String, force: Boolean = false): Catalogue

    /** Dedicated servers on the account. Throws HostFailure. */
    fun servers(): List<RemoteServer>

    /** Price a plan without buying it. Throws [HostFailure]. */
    fun quote(plan: Plan, place: Place, subsidiary: String): Quote

    /** Buy a quote, optionally passing the public key along. */
    fun buy(quote: Quote, publicKey: String? = null): Purchase

    /** Drop a quote that will not be bought. */
    fun discardQuote(quote: Quote)

    /**
     * Restart a server. There is no default, so every provider has to supply this. [canPower]
     * speaks only of [powerOn] and [powerOff], not of this.
     */
    fun restart(id: String)

    /** Power a server on. */
    fun powerOn(id: String)

    /** Power a server off. */
    fun powerOff(id: String)

    /** Whether [powerOn] and [powerOff] are permitted. */
    fun canPower(id: String): Boolean = true

    /**
     * Install the OS with [publicKey] as the way in, reporting progress through
     * [step]. Waits up to [waitMs], polling every [pollMs]. Throws HostFailure.
     */
    fun reinstall(
        id: String,
        publicKey: String,
        step: (String) -> Unit,
        waitMs: Long = 1_200_000L,
        pollMs: Long = 5_000L,
    )

    /** Switch a server into rescue when [on] holds, otherwise back to its disk. */
    fun rescue(id: String, on: Boolean, publicKey: String? = null)

    /** Whether a server's size can be changed through this provider. */
    val canResize: Boolean get() = false

    /** Said to users whose server this provider cannot resize from here. */
    val resizeNote: String? get() = null

    /** The provider's own panel where a resize can be done; null if none. */
    val resizePanelUrl: String? get() = null

    /**
     * The resize alternatives for a server. The default refuses rather than
     * answering with nothing.
     */
    fun resizeChoices(id: String, subsidiary: String): ResizeChoices {
        // A provider that sets [canResize] must override this, [resizeQuote] and [resizeOrder],
        // since all three share this refusal by default. [resizeWait] does not refuse: by default
        // it answers true at once.
        throw HostFailure(0, "$name cannot change a server's size from here")
    }

    /** Price one resize alternative against the [current] one. */
    fun resizeQuote(
        id: String,
        option: ResizeOption,
        current: ResizeOption?,
    ): ResizeQuote = throw HostFailure(0, "$name cannot change a server's size from here")

    /** Order one resize alternative. */
    fun resizeOrder(id: String, option: ResizeOption): Purchase =
        throw HostFailure(0, "$name cannot change a server's size from here")

    /**
     * Wait until [id] has been resized to [option] from [from], polling every
     * [pollMs] for up to [waitMs]. Returns whether it got there.
     */
    fun resizeWait(
        id: String,
        option: ResizeOption,
        from: String,
        step: (String) -> Unit,
        waitMs: Long = 2_400_000L,
        pollMs: Long = 10_000L,
    ): Boolean = true

    /** Whether disk encryption is set up from a helper machine. */
    val encryptsFromHelper: Boolean get() = false

    /** Start a helper machine for [id]. The default refuses. */
    fun startHelper(
        id: String,
        publicKey: String,
        step: (String) -> Unit,
        waitMs: Long = 1_200_000L,
        pollMs: Long = 5_000L,
    ): Helper = throw HostFailure(0, "$name does not use a helper machine")

    /** Finish the work of a helper machine. Nothing by default. */
    fun finishHelper(
        id: String,
        helper: Helper,
        step: (String) -> Unit,
        waitMs: Long = 1_200_000L,
        pollMs: Long = 5_000L,
    ) {}

    /** Give up on a helper machine. Nothing by default. */
    fun abandonHelper(
        id: String,
        helper: Helper,
        step: (String) -> Unit,
        waitMs: Long = 1_200_000L,
        pollMs: Long = 5_000L,
    ) {}
}
