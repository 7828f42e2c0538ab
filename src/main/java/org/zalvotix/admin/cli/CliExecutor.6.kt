package org.zalvotix.admin.cli

import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.WantedRow
import org.zalvotix.admin.install.WebAddresses
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.InstanceReply

internal class CliExecutor(private val controller: Controller) {

    private fun domainLines(): List<DomainLine> = controller.domains.rows().map { r ->
        val home = r.home ?: r.servers.singleOrNull()
        val st = home?.let { WebAddresses.of(controller.installer.ctxFor(it), r.name) }
        val state = when {
            // Linked is tested first, so a domain that can be edited never shows as Refused.
            controller.domains.canEdit(r.name) -> "Linked"
            controller.domains.refusalFor(st?.dnsHostId, r.name) != null -> "Refused"
            else -> "Not linked"
        }
        DomainLine(r.name, home?.name, r.answeredBy, state, st?.toImprove)
    }

    private fun domains(): InstanceReply {
        val l = domainLines()
        if (l.isEmpty()) return ok("No domains yet.", buildJsonArray { })
        val head = listOf("Domain", "Server", "DNS company", "Login", "To improve")
        val body = l.map {
            // Missing values show as "-" here, while the JSON keeps them null.
            listOf(it.name, it.server ?: "-", it.dns ?: "-", it.state, it.improve?.toString() ?: "-")
        }
        val json = buildJsonArray {
            l.forEach {
                add(obj(
                    "domain" to it.name, "server" to it.server, "dnsCompany" to it.dns,
                    "login" to it.state, "toImprove" to it.improve,
                ))
            }
        }
        return ok(table(head, body), json)
    }

    // The domain's home server, or its only server when it has no home set.
    private fun homeOf(domain: String): Server? {
        val row = controller.domains.row(domain) ?: return null
        return row.home ?: row.servers.singleOrNull()
    }

    // The typed domain -> (exact name, its home server). Text that matches no domain
    // name (ignoring case) gives null rather than some other domain.
    private fun domainPick(typed: String): Pair<String, Server>? {
        val names = controller.domains.rows().map { it.name }
        // Whitespace and case are ignored; the first matching name wins.
        val d = names.firstOrNull { it.equals(typed.trim(), ignoreCase = true) } ?: return null
        // A known domain with no home server also gives null here.
        val server = homeOf(d) ?: return null
        return d to server
    }

    // Why there is no answer: the domain is unknown, or known but not linked to a server.
    private fun unknownDomain(typed: String): InstanceReply {
        val names = controller.domains.rows().map { it.name }
        // This repeats the lookup in domainPick, so a null there is split into "unknown" or "no
        // home server".
        val d = names.firstOrNull { it.equals(typed.trim(), ignoreCase = true) }
        val text = if (d == null) {
            // No domains at all gives "none yet" instead of an empty list.
            val known = names.joinToString(", ").ifBlank { "none yet" }
            "I can't find a domain called \"${typed.trim()}\". You have: $known."
        } else {
            "$d isn't linked to a server yet, so I can't tell which records it wants. " +
                "Link it to a server in the app."
        }
        return fail(text)
    }

    // The server's wanted rows for this one domain.
    private fun rowsOf(s: Server, d: String): List<WantedRow> =
        controller.dnsWanted.rows[s.id].orEmpty().filter { it.domain.equals(d, ignoreCase = true) }

    private fun rowJson(r: WantedRow): JsonObject = obj(
        "type" to r.edit.type, "name" to r.fqdn, "wanted" to r.value,
        "found" to r.found.takeIf { it.isNotBlank() }, "status" to r.status,
    )

    // The DNS records one domain wants, checked on its home server first.
    private fun domainRecords(typed: String): InstanceReply {
        val (d, s) = domainPick(typed) ?: return unknownDomain(typed)
        // check() gives an error message, or null when the server was read.
        runBlocking { controller.dnsWanted.check(s) }?.let { return fail(it) }
        val rows = rowsOf(s, d)
        if (rows.isEmpty()) {
            return ok(
                "$d wants no records from ${s.name}.",
                obj("domain" to d, "server" to s.name, "records" to buildJsonArray { }),
            )
        }
        val head = listOf("Type", "Name", "Wanted", "Found", "State")
        val body = rows.map { r ->
            listOf(r.edit.type, r.fqdn, r.value, r.found.ifBlank { "-" }, r.status)
        }
        val json = buildJsonArray { rows.forEach { add(rowJson(it)) } }
        return ok(
            table(head, body),
            obj("domain" to d, "server" to s.name, "records" to json),
        )
    }

}
