package org.zalvotix.admin.cli

import java.util.Locale
import kotlinx.serialization.json.JsonObject
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.MovePhase
import org.zalvotix.admin.app.ResizePhase
import org.zalvotix.admin.app.Screen
import org.zalvotix.admin.app.ServerSection
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.InstanceReply

class CliExecutor(private val controller: Controller) {

    // ---- Picking what a name refers to ---------------------------------

    private class Pick<T>(val one: T?, val problem: String?)

    // ---- Domain ownership move (switch hosting company) -----------------

    private fun dnsMove(domainTyped: String, host: String): InstanceReply {
        val domain = domainTyped.trim().lowercase()
        /**
         * After lowercasing, needs at least two dot-separated labels of letters, digits and inner
         * hyphens, so "example.org" passes and "example" or "-a.org" fail.
         */
        if (!Regex("^[a-z0-9]([a-z0-9-]*[a-z0-9])?(\\.[a-z0-9]([a-z0-9-]*[a-z0-9])?)+\$").matches(domain))
            return fail("\"$domainTyped\" doesn't look like a domain name. Type it like example.org.")

        val home = homeOf(domain)
        val dom = controller.domains
        val ids = dom.hostIds()
        val want = host.trim()
        /**
         * A company matches by id, display name or info name, ignoring case; the first linked one
         * wins.
         */
        val hostId = ids.firstOrNull {
            it.equals(want, ignoreCase = true) ||
                controller.providers.displayName(it).equals(want, ignoreCase = true) ||
                controller.providers.info(it)?.name.equals(want, ignoreCase = true)
        } ?: return fail("\"$want\" isn't a company you linked. You have: " +
            ids.joinToString(", ") { controller.providers.displayName(it) }.ifBlank { "none yet" } + ".")
        val destName = controller.providers.displayName(hostId)

        dom.startMove(domain, hostId)
        var copied = false
        /**
         * Phases where the move either stops for the user or has ended; waiting ends at the first
         * of these.
         */
        val resting = setOf(MovePhase.CONFIRM_ORDER, MovePhase.SET_NAMESERVERS, MovePhase.DONE,
            MovePhase.NEEDS_COMPANY_PAGE, MovePhase.NEEDS_LINK, MovePhase.FAILED)
        waitUntil {
            val m = dom.moves[domain]
            // Say yes to the copy of the records, once.
            if (m?.phase == MovePhase.REVIEW && !copied) {
                // Set before confirming so later polls, still in REVIEW, don't confirm the copy a
                // second time.
                copied = true
                dom.confirmCopy(domain, true)
            }
            m != null && m.phase in resting
        }
        /**
         * The wait can end without the move ever appearing, so a missing entry is reported rather
         * than read.
         */
        val m = dom.moves[domain] ?: return fail("The move didn't start. Look in the app window.")
        fun r(extra: Map<String, Any?>): JsonObject = obj(
            "domain" to domain, "to" to destName, "phase" to m.phase.name,
            *extra.toList().toTypedArray(),
        )
        return when (m.phase) {
            MovePhase.FAILED -> done(1, m.message, r(emptyMap()))
            MovePhase.NEEDS_COMPANY_PAGE ->
                done(1, m.message + m.link.takeIf { it != null }?.let { "\nDo it at $it" }.orEmpty(), r(mapOf("link" to m.link)))
            MovePhase.NEEDS_LINK ->
                done(1, m.message, r(mapOf("link_first" to m.copyFrom)))
            MovePhase.CONFIRM_ORDER -> {
                homeOpen(home, domain)
                needsYes(m.message + "\nConfirm it in the ${Brand.name} window. Nothing is ordered until you do.",
                    r(emptyMap()))
            }
            MovePhase.DONE -> ok("$domain now answers at $destName.", r(emptyMap()))
            MovePhase.SET_NAMESERVERS -> {
                val ns = m.nameservers.joinToString(", ")
                // Keeps whatever the move message says after "a few hours."; with no such text it
                // is empty, and after a confirmed copy it becomes a note that the copy never
                // reported.
                val copyNote = m.message.substringAfter("a few hours.", "").trim()
                    .ifBlank { if (copied) "The copy of the old records did not report back." else "" }
                // Read from the message wording, so this only holds while that sentence stays in
                // the move text.
                val copyFailedBadly = m.message.contains("Do not switch the name servers")
                // The registrar can switch the name servers itself, but only after the user
                // confirms in the window.
                if (m.registrarCan && !m.registrarDone) {
                    homeOpen(home, domain)
                    needsYes(buildString {
                        append("$destName is ready to take $domain.")
                        if (copyNote.isNotBlank()) append("\n").append(copyNote)
                        append("\nThe last step switches the name servers at the registrar to: $ns.")
                        append("\nConfirm it in the ${Brand.name} window.")
                    }, r(emptyMap()))
                } else if (copyFailedBadly) {
                    done(1, "$destName has $domain, but the records were not all copied.\n$copyNote", r(emptyMap()))
                } else {
                    ok(buildString {
                        append("$destName is ready to take $domain.")
                        if (copyNote.isNotBlank()) append("\n").append(copyNote)
                        append("\n").append(if (m.registrarDone) m.registrarMessage
                            else "Now set the name servers at the registrar" + (if (ns.isNotBlank()) " to: $ns" else "") + ".")
                        append("\nIt can take a few hours to reach everyone.")
                    }, r(emptyMap()))
                }
            }
            else -> ok("Started. The move carries on in the ${Brand.name} window.", r(emptyMap()))
        }
    }

    /** Open the domain on its home server's Domains tab (preferred) or top-level view. */
    private fun homeOpen(home: Server?, domain: String? = null) {
        // With neither a server nor a domain nothing is opened, but the window still comes to the
        // front.
        when {
            home != null -> controller.openSection(home, ServerSection.DOMAINS)
            domain != null -> controller.setScreen(Screen.DomainView(domain))
        }
        front()
    }



    // ---- Server size change ---------------------------------------------

    private fun resize(serverTyped: String, planWanted: String, dryRun: Boolean): InstanceReply {
        val hit = server(serverTyped)
        val server = hit.one ?: return fail(hit.problem!!)
        val r = controller.ovh.sizes
        if (!r.canResize(server)) {
            return fail("${server.name} can't change size from here. It needs its hosting company " +
                "linked and able to do it (OVH today). Link it in the app first.")
        }
        if (!r.rightsOk()) {
            return fail("The OVH key doesn't allow size changes yet. Open ${server.name} in the app " +
                "and choose Allow size changes.")
        }
        // Do not start a second one over a running change.
        if (r.working) {
            return fail("A size change is already running (" + (r.step.ifBlank { "in progress" }) + "). Wait for it to finish.")
        }

        r.open(server)
        // Wait until the sizes for this server arrive or the sheet is no longer ours.
        if (!waitUntil { r.phase != ResizePhase.LOADING || !r.mine(server) }) {
            r.close()
            return fail("OVH didn't answer in time. Nothing was ordered.")
        }
        // Another server took the sheet or it closed while loading, so nothing here belongs to
        // this request.
        if (!r.mine(server)) {
            return fail("OVH didn't allow the list of sizes. The key may need the size-change right: " +
                "choose Allow size changes in the app. Nothing was ordered.")
        }
        if (r.phase == ResizePhase.FAILED) {
            val e = r.error ?: "OVH would not list the sizes."
            r.close()
            return fail(e + " Nothing was ordered.")
        }
        val ch = r.choices
        if (ch == null) {
            r.close()
            return fail("OVH gave no sizes. Nothing was ordered.")
        }

        // OVH said which plans this one can move to.
        val want = planWanted.trim()
        // An exact code or name wins; otherwise a partial match counts only when exactly one plan
        // fits. Two plans containing "b2" give no pick and fail.
        val opt = ch.options.firstOrNull { it.code.equals(want, ignoreCase = true) || it.name.equals(want, ignoreCase = true) }
            ?: ch.options.filter { it.name.contains(want, ignoreCase = true) || it.code.contains(want, ignoreCase = true) }.singleOrNull()
            ?: run {
                r.close()
                return fail("${server.name} can't move to \"$want\". Bigger plans it can move to: " +
                    ch.options.joinToString(", ") { it.name }.ifBlank { "none" } + ".")
            }

        // Ask for the price.
        r.pick(server, opt)
        // A timeout is not checked here; it falls through to the phase check below and closes the
        // sheet.
        waitUntil { r.phase == ResizePhase.CONFIRM || r.phase == ResizePhase.PICK || r.phase == ResizePhase.FAILED || !r.sheetOpen }
        if (r.phase != ResizePhase.CONFIRM) {
            val why = r.error ?: "OVH would not price that change. Nothing was ordered."
            r.close()
            return done(1, why, obj("server" to server.name, "plan" to opt.name, "error" to why, "ordered" to false))
        }

        val q = r.quote!!
        val charge = q.chargeText
            ?: money(q.chargeNow, q.currency) ?: "not given by OVH"
        val monthly = money(opt.monthly, opt.currency)
        val text = buildString {
            append("${server.name}: ${ch.current?.name ?: "current plan"} -> ${opt.name}")
            append(if (opt.specs.isNotBlank()) " (${opt.specs})" else "").append('\n')
            append("Charged now (VAT included): $charge").append('\n')
            if (monthly != null) append("Then each month: $monthly").append('\n')
            q.note?.takeIf { it.isNotBlank() }?.let { append(it).append('\n') }
        }.trimEnd()
        val json = obj(
            "server" to server.name, "from" to ch.current?.name, "plan" to opt.name,
            "specs" to opt.specs.ifBlank { null }, "chargeNow" to q.chargeNow,
            "currency" to q.currency, "monthly" to opt.monthly, "note" to q.note,
            "ordered" to false,
        )
        // A dry run closes the sheet and only reports the price; "ordered" stays false.
        if (dryRun) {
            r.close()
            return ok(text, json)
        }
        // Show what is about to be bought and wait for the confirm in the window.
        controller.openSection(server, ServerSection.HOSTING)
        front()
        return needsYes(text + "\nNothing is bought yet. Confirm in the ${Brand.name} window to change size.", json)
    }

    /**
     * Locale.ROOT keeps a dot as the decimal mark: 12.5 with "EUR" gives "12.50 EUR"; no amount
     * gives null.
     */
    private fun money(v: Double?, unit: String?): String? =
        v?.let { "%.2f".format(Locale.ROOT, it) + (unit?.let { u -> " $u" } ?: "") }
}
