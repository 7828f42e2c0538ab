package org.zalvotix.admin.cli

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import org.zalvotix.admin.app.ComputerKey
import org.zalvotix.admin.app.ConnState
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.DnsMoveState
import org.zalvotix.admin.app.WantedRow
import org.zalvotix.admin.domains.RRset
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.InstanceReply
import org.zalvotix.admin.provider.ResizeOption
import org.zalvotix.admin.ui.SetupRowItem

class CliExecutor(private val controller: Controller) {

    // MARK: helpers

    private class Pick<T>(val one: T?, val problem: String?)

    private data class DomainLine(val name: String, val server: String?, val dns: String?, val state: String, val improve: Int?)

    // ── Server detail ──────────────────────────────────────────────────────────

    /**
     * Opens the hosting company's console for [typed], then waits up to six
     * seconds for a new error notice and reports it if one appears.
     */
    private fun console(typed: String): InstanceReply {
        val p = server(typed)
        /**
         * When no server is picked, the pick carries a problem text instead, so the forced read of
         * it relies on that pairing.
         */
        val s = p.one ?: return fail(p.problem!!)
        if (!controller.hasConsole(s)) return fail("${s.name} has no console link yet. Link its hosting company in the app first.")
        /**
         * Snapshot the current notice so one already on screen before the console call is never
         * reported as this call's failure.
         */
        val before = controller.notice
        controller.console(s)
        /**
         * Stop early only on a notice that is both new and an error; anything else waits the full
         * six seconds.
         */
        waitUntil(6_000) { controller.notice != before && controller.notice?.error == true }
        /**
         * The wait can end by timeout, so the same test is made again here; a new notice that is
         * not an error still counts as success.
         */
        val o = controller.notice?.takeIf { it != before && it.error }
        if (o != null) return fail(o.text)
        return ok("Opening the console for ${s.name}.", obj("server" to s.name, "opened" to true))
    }

    // ── Uniform output helpers ─────────────────────────────────────────────────

    /** One table row: cells joined with two-space gaps, trailing pad trimmed. */
    private fun tableRow(widths: List<Int>, r: List<String>): String =
        r.indices.joinToString("  ") { i -> tableCell(r, widths, i) }.trimEnd()

    /** A cell padded to its column width; the last cell is left as it is. */
    private fun tableCell(r: List<String>, widths: List<Int>, i: Int): CharSequence =
        if (i == r.lastIndex) r[i] else r[i].padEnd(widths[i])

    // ── Shared builders ────────────────────────────────────────────────────────

    private fun serverName(s: Server): String = s.name

    private fun indentLine(line: String) = "  $line"

    /** One wanted record as an indented line. */
    private fun wantedText(r: WantedRow): String = "  ${r.edit.type} ${r.fqdn} ${r.value}"

    private fun wantedTextFor(r: WantedRow): CharSequence = wantedText(r)

    private fun wantedTextA(it: WantedRow): CharSequence = wantedText(it)

    private fun lowercaseName(it: RRset): Comparable<*> = it.name

    private fun uppercaseString(it: RRset): Comparable<*> = it.type

    /** The names of the servers a key opens. */
    private fun opens(k: ComputerKey): List<String> =
        controller.keyRec.opens(k.pub.fp).map { it.name }

    private fun helperServerName(it: Server): String = it.name

    private fun statusLine(it: SetupRowItem): CharSequence {
        // Only the first part of the tag is shown, in brackets; with no tag the line has no
        // suffix.
        val tail = it.tag?.first?.let { l -> " [$l]" } ?: ""
        return "  ${it.title}: ${it.line}$tail"
    }

    private fun fixLineFor(r: WantedRow) =
        "  ${r.edit.type} ${r.fqdn} ${r.value}"

    /** A provider connection state as a short word. */
    private fun word(s: ConnState): String =
        when (s) {
            // This `when` must cover every state, so adding a state without a word here will not
            // compile.
            ConnState.OK -> "Working"
            ConnState.UNVERIFIED -> "Saved"
            ConnState.FAILED -> "Refused"
            ConnState.UNREACHABLE -> "No answer"
            ConnState.LOCKED -> "Locked"
            ConnState.CHECKING -> "Checking"
            ConnState.OFF -> "Not linked"
            ConnState.BUILTIN -> "Built in"
        }

    private fun providerName(it: String): CharSequence = controller.providers.displayName(it)

    /** Builds the JSON object for a DNS move state, followed by the extra fields. */
    private fun dnsMoveJson(
        domain: String, to: String, move: DnsMoveState, extra: Map<String, Any?>
    ): JsonObject {
        // The phase goes out as its enum name in lower case.
        val phase = move.phase.name.lowercase()
        return obj(
            "domain" to domain,
            "to" to to,
            "phase" to phase,
            "message" to move.message,
            "nameservers" to buildJsonArray { move.nameservers.forEach { add(it) } },
            *extra.toList().toTypedArray(),
        )
    }
}

private fun ResizeOption.displayName(): CharSequence = name
