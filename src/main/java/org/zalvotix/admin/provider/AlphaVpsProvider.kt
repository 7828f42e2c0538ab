package org.zalvotix.admin.provider

import java.security.SecureRandom
import org.zalvotix.admin.alphavps.AlphaVps
import org.zalvotix.admin.alphavps.AlphaVpsParse
import org.zalvotix.admin.alphavps.AvAway
import org.zalvotix.admin.alphavps.AvLocation
import org.zalvotix.admin.alphavps.AvNeedsPerson
import org.zalvotix.admin.alphavps.AvRefused
import org.zalvotix.admin.alphavps.OrderState
import org.zalvotix.admin.alphavps.StorePlan
import org.zalvotix.admin.model.ProviderType
import org.zalvotix.admin.ovh.Catalogue
import org.zalvotix.admin.ovh.Place
import org.zalvotix.admin.ovh.Plan
import org.zalvotix.admin.platform.Platform

/**
 * AlphaVPS, driven through its web panel by [AvHost].
 *
 * The order is filled in here and paid for by the person on AlphaVPS's own
 * page. The new server is then found by a random label printed into the order.
 */
class AlphaVpsProvider(
    private val p: Platform,
    private val host: AvHost,
) : HostingProvider {

    override val type = ProviderType.ALPHAVPS
    override val name = "AlphaVPS"
    override val signUpUrl = "https://alphavps.com/"
    override val creditHint = "Check the offers on AlphaVPS's own page before you buy."

    private var last: Catalogue? = null

    /** The shell check run in the rescue system, see [RESCUE_PROBE]. */
    override val rescueProbe: String
        get() = RESCUE_PROBE

    /** The rescue-mode login, until it is handed out once or rescue is switched off. */
    private var login: RescueLogin? = null

    /** The label of the order being paid for, until the order is settled. */
    private var pending: String? = null

    /** What the panel held before we bought, so the new one can be told apart. */
    private var before = emptySet<String>()

    /** Every server in the panel, from the last look at it — so the buy can
     * tell a new one from an old one without a second trip. */
    private var knownIds = emptySet<String>()

    /** Ids whose label was already read from their own page, so each is read once. */
    private val labelChecked = HashSet<String>()

    /** Ids of servers known to be ours: found by our label or named by the app. */
    private val watched = HashSet<String>()

    /** The servers the last look at the panel returned, for [newServerId]. */
    private var lastServers: List<RemoteServer> = emptyList()

    override val keyAtOrder = false
    override val emailsRescuePassword = false
    override val reinstallDropsKey = true
    override val paysOnTheirSite = true

    private fun <T> panel(block: () -> T): T = try {
        block()
    } catch (e: AvRefused) {
        throw HostFailure(0, e.message.orEmpty())
    } catch (e: AvAway) {
        throw HostFailure(0, e.message.orEmpty())
    } catch (e: AvNeedsPerson) {
        // The panel wants something only a person can give; pass its words on.
        throw HostFailure(0, e.words)
    }

    /**
     * Returns the last catalogue whatever its age, and null before the first fetch.
     */
    override fun stalePlans(subsidiary: String): Catalogue? = last

    override fun plans(subsidiary: String, force: Boolean): Catalogue {
        // A catalogue younger than six hours is used as it is.
        if (!force) last?.let { if (p.now() - it.fetchedAt < 21_600_000L) return it }
        val cat = panel {
            host.use("Reading AlphaVPS's plans") { s ->
                val all = ArrayList<StorePlan>()
                // A group that fails to load counts as empty, so only all groups failing stops the
                // fetch.
                for (g in AlphaVps.GROUPS) all += runCatching { s.storeGroup(g) }.getOrDefault(emptyList())
                // HostFailure is not one of the errors panel converts, so it passes through as it
                // is.
                if (all.isEmpty()) throw HostFailure(0, "AlphaVPS's store showed no plans. Try again in a moment.")

                // Each group's cheapest plan's order page lists where it can
                // be had. One group failing must not sink the rest, and a page
                // that lists systems but no Debian 12 keeps the group out of
                // the catalogue.
                val places = HashMap<String, List<AvLocation>>()
                val noDebian = HashSet<String>()
                for ((group, rows) in all.groupBy { it.group }) {
                    // groupBy never yields an empty list, so minBy always has a row. A form that
                    // fails to read only drops that group.
                    val form = runCatching { s.orderForm(rows.minBy { it.monthly }.path) }.getOrNull()
                        ?: continue
                    // A page listing no systems at all keeps its group. Only a list without Debian
                    // 12 removes it.
                    if (form.debian == null && form.oses.isNotEmpty()) noDebian += group
                    places[group] = form.locations
                }
                runCatching { s.emptyCart() }   // the looking must not leave a cart on it

                AlphaVpsParse.catalogue(
                    all.filter { it.group !in noDebian }, places, p.now(),
                )
            }
        }
        // Cached only after a fetch that did not throw, so a failure keeps the older catalogue.
        last = cat
        return cat
    }

    override fun servers(): List<RemoteServer> {
        val list = panel {
            host.use("Looking at your servers") { s ->
                val rows = s.services()
                val pending = pending
                // The highest numeric id before the buy: a newer one may be
                // the server we ordered.
                val limit = before.mapNotNull { it.toLongOrNull() }.maxOrNull()
                val servers = rows.map { svc ->
                    // A server is ours if it is watched, or — while an order
                    // is pending — it is new since the buy and shows our
                    // label, either in its line or, for a newer id, on its
                    // own page (read once per id).
                    val ours = svc.id in watched
                        || (pending != null && svc.id !in before && (
                            svc.text.contains(pending, ignoreCase = true)
                                || (limit != null
                                    && (svc.id.toLongOrNull() ?: 0L) > limit
                                    && svc.id !in labelChecked
                                    && runCatching { s.serviceLabel(svc.id) }
                                        .onSuccess { labelChecked += svc.id }.getOrNull()
                                        ?.equals(pending, ignoreCase = true) == true)))
                    // Added for good, so a server found by its label stays ours after pending is
                    // cleared and is not looked up again.
                    if (ours) watched += svc.id
                    // If the details cannot be read, the server has no address and a generic
                    // state, so ready() stays false for it.
                    val d = if (ours) runCatching { s.details(svc.id) }.getOrNull() else null
                    RemoteServer(
                        ProviderType.ALPHAVPS,
                        svc.id,
                        if (ours && pending != null && svc.id !in before) pending else svc.text.take(60),
                        d?.ip,
                        "", "", null,
                        d?.let { AlphaVps.stateWords(it.state) } ?: "In your account",
                        null, null,
                        d?.rescue ?: false,
                    )
                }
                servers
            }
        }
        // Replaced on every look. buy() copies it into before, so it must be fresh when buying.
        knownIds = list.map { it.id }.toSet()
        lastServers = list
        return list
    }

    /** Marks a server as ours. */
    fun watch(id: String) { watched += id }

    /** A server is ready once it has an address to connect to and is running. */
    override fun ready(server: RemoteServer): Boolean =
        server.ip?.isNotBlank() == true && server.state == "Running"

    /**
     * Returns PENDING rather than null while nothing matches. A match needs the server's name to
     * equal the order's label, and servers() only names a server by the label while the order is
     * pending, so after orderSettled nothing matches.
     */
    override fun newServerId(purchase: Purchase): String? {
        // A server of ours that carries the order's label; until one shows
        // up, the order is still waiting.
        val fresh = lastServers.firstOrNull { it.id in watched && it.name == purchase.orderId }
        return fresh?.id ?: PENDING
    }

    override fun quote(plan: Plan, place: Place, subsidiary: String): Quote {
        // A blank code would match no location on the form, so this is refused before the panel is
        // opened.
        if (place.code.isBlank()) throw HostFailure(0, "AlphaVPS's places could not be read. Try again.")
        panel {
            host.use("Checking the plan") { s ->
                val form = s.orderForm(plan.code)
                if (form.debian == null) throw HostFailure(0, "AlphaVPS has no Debian 12 for ${plan.name}.")
                val mine = form.locations.firstOrNull { it.code == place.code }
                    ?: throw HostFailure(0, "AlphaVPS does not sell ${plan.name} in ${place.city} (now).")
                if (!mine.inStock) throw HostFailure(0, "${plan.name} is out of stock in ${place.city} right now. Choose another place.")
                runCatching { s.emptyCart() }   // looking must leave no cart
            }
        }
        return Quote(
            ProviderType.ALPHAVPS,
            "${plan.code}|${place.code}",
            plan, place,
            plan.currency,
            plan.monthly, plan.monthly,
            null,
            listOf("AlphaVPS's terms" to "https://alphavps.com/clients/terms"),
            false,
            "AlphaVPS shows the final price, with any tax, on its own order page. You pay there.",
        )
    }

    override fun discardQuote(quote: Quote) = Unit

    override fun buy(quote: Quote, publicKey: String?): Purchase {
        val label = newLabel()   // printed into the order, so the new server can be found by it
        // If servers() has not run yet, knownIds is empty, so every server counts as new. There is
        // then no highest id, so only a label in a server's own line can match.
        before = knownIds        // the new server is not among these
        val message = panel {
            host.use("Filling in the order", true) { s ->
                // Start from an empty cart, so it holds only this order.
                runCatching { s.emptyCart() }
                if (!s.openOrderForm(quote.plan.code)) throw HostFailure(0, "AlphaVPS's order page did not open.")
                // The form may not take every choice at once, so fill it
                // again a few times before leaving the rest to the person.
                var status = s.fillOrder(label, "Debian 12", quote.place.code, CYCLE)
                var tries = 0
                // The post-increment allows three refills after the first fill, so four fills in
                // all with 1.2 s between them, about 3.6 s of waiting at most.
                while (!orderOk(status, label, quote.place) && tries++ < 3) {
                    p.sleep(1200)
                    status = s.fillOrder(label, "Debian 12", quote.place.code, CYCLE)
                }
                if (orderOk(status, label, quote.place)) PAY_WORDS
                else "Choose ${missing(status, label, quote.place)} in the order, then check it and pay. " +
                    "The app carries on once AlphaVPS has made the server."
            }
        }
        // Set only once filling in has not thrown, so a failed order leaves the old pending label
        // as it was.
        pending = label
        // Hand the session over to the person to check the order and pay.
        host.handover(message)
        return Purchase(label, null)
    }

    override fun orderSettled() {
        // Null ends the handover to the person.
        host.handover(null)
        pending = null
    }

    override fun endSession() {
        // The password characters are overwritten before the reference is dropped.
        login?.password?.fill('\u0000')
        login = null
        pending = null
        host.close()
    }

    // ── Servers ─────────────────────────────────────────────────────────────

    // Restarting is not done from here; this does nothing.
    override fun restart(id: String) = Unit

    override fun reinstall(
        id: String, publicKey: String,
        step: (String) -> Unit, waitMs: Long, pollMs: Long,
    ) {
        // Only checks that the panel shows the server; the disk itself is
        // replaced when it is encrypted.
        step("Checking the server")
        // Watched so that servers() reads this server's details.
        watch(id)
        panel {
            host.use("Checking the server") { s ->
                s.details(id) ?: throw HostFailure(0, "AlphaVPS did not show this server's state.")
            }
        }
        step("The disk is replaced when it is encrypted")
    }

    // ── Rescue ──────────────────────────────────────────────────────────────

    override fun rescue(id: String, on: Boolean, publicKey: String?) {
        watch(id)
        if (on) {
            val r = panel { host.use("Switching rescue mode on") { s -> s.rescueOn(id) } }
            // Clears the old password before a new login replaces it.
            login?.password?.fill('\u0000')
            login = RescueLogin(r.ip, r.port, r.user, r.password.toCharArray())
        } else {
            panel { host.use("Switching rescue mode off") { s -> s.rescueOff(id) } }
            login?.password?.fill('\u0000')
            login = null
        }
    }

    override fun rescueLogin(id: String): RescueLogin? =
        login.also { login = null }   // handed out once

    override fun rescueProblem(out: String): String? = rescueSystemProblem(out)

    // ── Power ───────────────────────────────────────────────────────────────
    // Power is switched in AlphaVPS's own panel, not here.
    override fun powerOn(id: String) = throw HostFailure(0, "AlphaVPS servers are switched on and off in its own panel.")
    override fun powerOff(id: String) = throw HostFailure(0, "AlphaVPS servers are switched on and off in its own panel.")

    companion object {
        /** The billing cycle every order is filled in with. */
        const val CYCLE = "monthly"

        /** What [newServerId] returns until the ordered server shows up. */
        const val PENDING = "\u0000waiting-for-the-server"

        /** A label for an order: eight random characters from an alphabet
         * without the easily confused l, o, 0 and 1. */
        fun newLabel(): String {
            val r = SecureRandom()
            // 32 characters, so 32^8 = 2^40 possible labels.
            val alphabet = "abcdefghijkmnpqrstuvwxyz23456789"
            return String(CharArray(8) { alphabet[r.nextInt(alphabet.length)] })
        }

        /** The order is ready to pay when the form shows our label, Debian 12,
         * the chosen place and the monthly cycle. */
        fun orderOk(st: OrderState, label: String, place: Place): Boolean =
            st.onForm && st.label == label && st.osFound
                && st.os.contains("Debian 12", ignoreCase = true)
                && st.placeFound && st.place.startsWith(place.code, ignoreCase = true)
                && st.cycle == CYCLE

        // Checks only the system, place and label. When only the cycle or form state is off, the
        // list is empty and the text falls back to "the details".
        private fun missing(st: OrderState, label: String, place: Place): String = buildList {
            if (!st.os.contains("Debian 12", ignoreCase = true)) add("Debian 12")
            if (!st.place.startsWith(place.code, ignoreCase = true)) add(place.code)
            if (st.label != label) add("the label $label")
        }.joinToString(", ").ifBlank { "the details" }

        /** Shown when the order was filled in as asked. */
        const val PAY_WORDS = "Check the order and pay. The app carries on once AlphaVPS has made the server."

        /** Run in the rescue system: reports whether apt-get is there and
         * which system it is, as KEY=value lines read by [rescueSystemProblem]. */
        const val RESCUE_PROBE =
            "command -v apt-get >/dev/null 2>&1 && echo APT=yes || echo APT=no; " +
                ". /etc/os-release 2>/dev/null; echo \"OSID=\$ID\"; echo \"OSNAME=\$PRETTY_NAME\""

        /** Non-null, with words for the person, when the rescue system cannot
         * do the encryption: no answer, no apt-get, or not Debian or Ubuntu. */
        fun rescueSystemProblem(out: String): String? {
            // With no "APT=" line the probe never ran, so the system is not judged at all.
            if ("APT=" !in out) {
                return "AlphaVPS's rescue system did not answer the check, so nothing was changed. " +
                    "Rescue mode is switched off again."
            }
            val apt = value(out, "APT") == "yes"
            val id = value(out, "OSID").lowercase()
            // Falls back first to the id, then to fixed words, so the message never names an empty
            // system.
            val name = value(out, "OSNAME").ifBlank { id }.ifBlank { "an unknown system" }
            // A blank id with apt-get present is let through, since /etc/os-release may simply be
            // missing.
            if (apt && (id == "debian" || id == "ubuntu" || id.isBlank())) return null
            return "AlphaVPS's rescue system is $name${if (apt) "" else ", with no apt-get"}, " +
                "and the encryption needs Debian. Rescue mode is switched off again and the " +
                "server was not changed."
        }

        private fun value(out: String, k: String): String =
            Regex("""(?m)^$k=(.*)$""").find(out)?.groupValues?.get(1)?.trim().orEmpty()
    }
}
