package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.zalvotix.admin.model.ResizeOrder
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.ovh.OvhCatalogue
import org.zalvotix.admin.ovh.OvhRights
import org.zalvotix.admin.provider.HostFailure
import org.zalvotix.admin.provider.HostingProvider
import org.zalvotix.admin.provider.ResizeChoices
import org.zalvotix.admin.provider.ResizeOption
import org.zalvotix.admin.provider.ResizeQuote

/**
 * Changes the size of a server through its hosting provider and follows the
 * order until OVH reports the new size.
 *
 * Orders whose outcome is unknown are recorded in the settings, so another one
 * is not placed for the same server until the user has checked.
 */
public class ResizeHub(private val c: Controller, private val h: OvhHub) {
    public var serverId: String? by mutableStateOf(null); private set
    public var phase: ResizePhase by mutableStateOf(ResizePhase.LOADING); private set
    /** Whether the resize sheet is on screen. The work itself does NOT end with it. */
    public var sheetOpen: Boolean by mutableStateOf(false); private set
    public var choices: ResizeChoices? by mutableStateOf(null); private set
    public var quote: ResizeQuote? by mutableStateOf(null); private set
    public var target: ResizeOption? by mutableStateOf(null); private set
    public var step: String by mutableStateOf(""); internal set
    public var error: String? by mutableStateOf(null); private set
    public var ordered: Boolean by mutableStateOf(false); private set

    /**
     * Set when an order may have been placed but OVH never confirmed it.
     *
     * While such an order is recorded, [confirm] will not place another.
     * "Check your OVH orders first"; then [recheck] or [clearPending].
     */
    public var unsure: Boolean by mutableStateOf(false); private set

    /**
     * At 10 s between polls and a 40-minute wait (2,400,000 ms), resizeWait can poll about 240
     * times.
     */
    public var pollMs: Long = 10_000L
    public var waitMs: Long = 40 * 60_000L

    private var orderCalls = 0

    private val provider: HostingProvider get() = h.provider

    /** The OVH catalogue country for the current locale. */
    private fun subsidiary(): String {
        val tag = c.p.locale
        return OvhCatalogue.subsidiaryFor(tag)
    }

    /** The recorded resize order for this server, if any. */
    private fun pendingOf(server: Server): ResizeOrder? =
        c.settings.resizeOrders.firstOrNull { it.serverId == server.id }

    /**
     * There is at most one record per server: an earlier one for the same server is replaced, not
     * kept alongside.
     */
    private fun setPending(order: ResizeOrder) {
        val all = c.settings.resizeOrders.filterNot { it.serverId == order.serverId }
        c.updateSettings(c.settings.copy(resizeOrders = all + order))
    }

    private fun clearPendingFor(serverId: String) {
        val all = c.settings.resizeOrders.filterNot { it.serverId == serverId }
        c.updateSettings(c.settings.copy(resizeOrders = all))
    }

    /**
     * True when this server has an order whose result we could not confirm.
     *
     * It is kept in the settings, so it is not lost when the screen goes away.
     */
    public fun hasPending(s: Server): Boolean = pendingOf(s) != null

    /**
     * Only one server is followed at a time; a null serverId matches no server.
     */
    public fun mine(s: Server): Boolean = serverId == s.id

    /** Whether this server can be resized through its provider. */
    public fun canResize(s: Server): Boolean =
        h.canAct(s) && provider.canResize

    /** Whether the linked OVH credential's rules allow resizing. */
    public fun rightsOk(): Boolean = h.info?.let { OvhRights.canResize(it.rules) } ?: false

    /** Actively doing something. While true, the sheet is not opened again for this server. */
    public val working: Boolean
        get() = phase == ResizePhase.ORDERING || phase == ResizePhase.WORKING

    public fun open(s: Server) {
        if (!canResize(s)) return
        // Without the rights, the only way forward is to reconnect to OVH.
        if (!rightsOk()) { relink(); return }
        // Opening any sheet during ORDERING or WORKING would reset the fields the running job
        // still writes.
        if (working) return

        // An earlier order was never confirmed. Placing another could charge
        // twice for the same change, so this path refuses.
        val unresolved = pendingOf(s)
        if (unresolved != null) {
            serverId = s.id; sheetOpen = true
            // With no choices and phase FAILED, pick() and confirm() have nothing to act on for
            // this server.
            phase = ResizePhase.FAILED; choices = null; quote = null; target = null
            ordered = false; unsure = true; step = ""
            error = "A size change to ${unresolved.target} was started on this server and OVH never said whether it went through. Check your OVH orders first. Another one is not placed until you have looked."
            return
        }

        serverId = s.id; sheetOpen = true; phase = ResizePhase.LOADING
        choices = null; quote = null; target = null; error = null; ordered = false
        unsure = false; step = ""
        load(s)
    }

    /** Hides the sheet. The state is kept while work is running, done, or possibly ordered. */
    public fun close() {
        sheetOpen = false
        // FAILED is kept only when an order may exist (ordered or unsure), so the user can reopen
        // and read the message; other failures are cleared.
        if (!working && phase != ResizePhase.DONE && !(phase == ResizePhase.FAILED && (ordered || unsure))) reset()
    }

    /** Clears the state, unless work is still running. */
    public fun dismiss() { if (!working) reset() }

    private fun relink() {
        h.relinking = true; h.message = ""
        c.go(Screen.ConnectOvh)
    }

    private fun load(server: Server) {
        // Without a service name nothing is loaded and the phase stays LOADING.
        val name = server.provider.serviceName ?: return
        c.scope.launch {
            try {
                val all = withContext(c.p.io) { provider.resizeChoices(name, subsidiary()) }
                // The user moved on while the sizes were loading.
                if (serverId != server.id || phase != ResizePhase.LOADING) return@launch
                choices = all
                phase = ResizePhase.PICK
            } catch (f: HostFailure) {
                if (serverId != server.id) return@launch
                // 403 means the credential lacks the rights; the sheet and server are dropped
                // before going to reconnect.
                if (f.code == 403) { sheetOpen = false; serverId = null; relink(); return@launch }
                fail("OVH would not list the sizes (${if (f.code > 0) f.code else "no answer"}).")
            } catch (e: Exception) {
                if (serverId == server.id) fail("Couldn't reach OVH.")
            }
        }
    }

    /**
     * sheetOpen is left as it is.
     */
    private fun fail(message: String) { error = message; phase = ResizePhase.FAILED }

    public fun pick(s: Server, o: ResizeOption) {
        if (!mine(s) || phase != ResizePhase.PICK || o.current) return
        val name = s.provider.serviceName ?: return
        target = o; phase = ResizePhase.PRICING; error = null
        c.scope.launch {
            try {
                val q = withContext(c.p.io) { provider.resizeQuote(name, o, choices?.current) }
                // The identity check drops a quote that arrives after back() or another pick has
                // replaced the target, so CONFIRM never shows a price for a different option.
                if (phase == ResizePhase.PRICING && target === o) { quote = q; phase = ResizePhase.CONFIRM }
            } catch (f: HostFailure) {
                if (phase != ResizePhase.PRICING || target !== o) return@launch
                if (f.code == 403) { sheetOpen = false; relink(); return@launch }
                // The reason is the text after the first ": " of the message, so "400: Invalid
                // plan" shows "Invalid plan". Without it, the code is used, or "no answer" when
                // the code is 0 or less.
                val why = f.message?.substringAfter(": ")?.takeIf { it.isNotBlank() }
                    ?: if (f.code > 0) "${f.code}" else "no answer"
                error = "OVH would not price that change: $why. Nothing was ordered."
                phase = ResizePhase.PICK
            } catch (e: Exception) {
                if (phase == ResizePhase.PRICING && target === o) { error = "Couldn't reach OVH. Nothing was ordered."; phase = ResizePhase.PICK }
            }
        }
    }

    public fun back() {
        if (phase == ResizePhase.CONFIRM || phase == ResizePhase.PRICING) {
            phase = ResizePhase.PICK; quote = null; target = null
        }
    }

    private fun reset() {
        serverId = null; choices = null; quote = null; target = null
        error = null; ordered = false; unsure = false; step = ""; phase = ResizePhase.LOADING
    }

    public fun confirm(s: Server) {
        if (!mine(s) || phase != ResizePhase.CONFIRM) return
        val o = target ?: return
        val name = s.provider.serviceName ?: return

        // Checked here too, not only when the sheet was opened.
        if (hasPending(s)) {
            unsure = true
            error = "A size change was started on this server and OVH never said whether it went through. Check your OVH orders first."
            phase = ResizePhase.FAILED
            return
        }

        // The size the server had when the choices were loaded, or empty.
        val from = choices?.current?.code ?: ""
        // The sheet closes at once; progress is reported through step and the job note while the
        // work runs.
        phase = ResizePhase.ORDERING; sheetOpen = false; step = "Placing the order with OVH"; error = null
        // Recorded BEFORE the order is sent, so an interrupted order is still
        // found by open() and not placed a second time.
        c.expectOffline(s.id)
        setPending(ResizeOrder(s.id, o.code, from, c.p.now(), "pending"))
        c.scope.launch {
            try {
                // Counted before the call, so failed and unclear attempts are included; read
                // through orderCount.
                orderCalls++
                withContext(c.p.io) { provider.resizeOrder(name, o) }
                ordered = true
                // The record is rewritten as "placed" with a new time. It stays until resizeWait
                // confirms the new size, so a timeout below still leaves it for open() to find.
                setPending(ResizeOrder(s.id, o.code, from, c.p.now(), "placed"))
            } catch (f: HostFailure) {
                c.forgetExpectedOffline(s.id)
                // A clear refusal (4xx other than timeout or rate limit) means nothing was ordered.
                val definite = f.code in 400..499 && f.code != 408 && f.code != 429
                // Only a definite refusal removes the record; every other failure keeps it, so
                // confirm() and open() refuse to order again.
                if (definite) {
                    clearPendingFor(s.id)
                    error = (if (f.code == 403) "OVH did not allow it." else "OVH would not place the order (${f.code}).") +
                        " Nothing was ordered."
                } else {
                    // The order may have been placed and its reply lost;
                    // ordering again could charge twice.
                    unsure = true
                    error = "OVH did not answer clearly (${if (f.code > 0) f.code else "no answer"}). " +
                        "The order may have been placed. Check your OVH orders first. " +
                        "Another one is not placed until you have looked."
                }
                phase = ResizePhase.FAILED; return@launch
            } catch (e: Exception) {
                c.forgetExpectedOffline(s.id)
                unsure = true
                error = "Couldn't get a clear answer from OVH. The order may have been placed. " +
                    "Check your OVH orders first. Another one is not placed until you have looked."
                phase = ResizePhase.FAILED; return@launch
            }

            phase = ResizePhase.WORKING
            say(s, "Order placed with OVH")
            val done = try {
                withContext(c.p.io) { provider.resizeWait(name, o, from, { step = it; c.jobNote(s, "resize", "Changing size of ${s.name}", it, true) }, waitMs, pollMs) }
            } catch (e: Exception) { false }

            // A false result or an exception from resizeWait lands here. The "placed" record is
            // kept, and close() keeps this state because ordered is true; the next open() of this
            // server shows the unconfirmed-order sheet.
            if (!done) {
                error = "OVH is still working on it. The change is ordered and paid; check again in a few minutes."
                c.jobNote(s, "resize", "${s.name} is still changing size", "Check again in a few minutes.", false)
                phase = ResizePhase.FAILED; return@launch
            }
            // The change is done. Keeping the record would block every
            // future resize of this server.
            clearPendingFor(s.id)
            step = ""
            phase = ResizePhase.DONE
            c.jobNote(s, "resize", "${s.name} is now ${o.name}",
                if (s.unlock != null) "It is waiting for its disk password." else "", false)
            // Reload the server's details from OVH.
            c.ovh.loadOne(s)
            // Let the disk growing follow up on the new size.
            c.diskGrow.afterResize(s)
        }
    }

    /**
     * Ask whether our order went through, after a resize we could not confirm.
     *
     * We ask OVH what size the server is now.
     */
    public fun recheck(s: Server) {
        if (!mine(s) || !unsure) return
        val pending = pendingOf(s)
        // The record is already gone, so there is nothing left to check.
        if (pending == null) { unsure = false; return }
        val name = s.provider.serviceName ?: return
        c.scope.launch {
            // Any failure, including a HostFailure, becomes null and is reported as an unreadable
            // size.
            val now = try { withContext(c.p.io) { provider.resizeChoices(name, subsidiary()).current?.code } } catch (e: Exception) { null }
            when {
                now == null ->
                    error = "Couldn't read the server's size from OVH just now. Check your OVH orders, then try again."
                // Both sides are option codes; pending.target holds the code stored when the order
                // was recorded.
                now == pending.target -> {
                    // OVH already shows the target size: the change happened.
                    clearPendingFor(s.id)
                    unsure = false; ordered = false; error = null; step = ""; phase = ResizePhase.DONE
                    c.jobNote(s, "resize", "${s.name} is now ${pending.target}", "OVH shows the new size.", false)
                    c.ovh.loadOne(s)
                    c.diskGrow.afterResize(s)
                }
                else -> {
                    // Another size does not prove nothing was ordered, so the
                    // record stays until the user has checked.
                    error = "OVH still shows ${s.name} as $now, not ${pending.target}. " +
                        "That does not prove nothing was ordered (it may be waiting to be paid or done). " +
                        "Look at your OVH orders; then tap \"I checked: nothing was ordered\"."
                }
            }
        }
    }

    /** The user has compared against their OVH orders and says: nothing was ordered. */
    public fun clearPending(s: Server) {
        if (!mine(s) || !unsure) return
        clearPendingFor(s.id); unsure = false; error = null; reset(); sheetOpen = false
    }

    private fun say(server: Server, text: String) {
        step = text
        c.jobNote(server, "resize", "Changing size of ${server.name}", text, true)
    }

    /**
     * Show a state as it stands, without doing the work. It touches nothing
     * but these fields.
     */
    internal fun showState(
        s: Server,
        phase: ResizePhase,
        choices: ResizeChoices?,
        target: ResizeOption?,
        quote: ResizeQuote?,
        step: String = "",
        sheet: Boolean = false,
        ordered: Boolean = false,
        error: String? = null,
    ) {
        // Only these fields are set; unsure keeps its previous value and neither the settings nor
        // the provider are touched.
        this.serverId = s.id
        this.phase = phase
        this.choices = choices
        this.target = target
        this.quote = quote
        this.step = step
        this.sheetOpen = sheet
        this.ordered = ordered
        this.error = error
    }

    public val orderCount: Int get() = orderCalls

}
