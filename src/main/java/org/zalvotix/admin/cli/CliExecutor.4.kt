package org.zalvotix.admin.cli

import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.ServerAddArgs
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.platform.InstanceReply

/**
 * Drives a [Controller] from text commands and answers each one with an
 * [InstanceReply] that carries both a readable text and a JSON value.
 *
 * Start now, watch later. Plain `server add` starts the job and returns.
 * Watch it with `server add progress`.
 */
class CliExecutor(private val controller: Controller) {

    private fun domainForget(typed: String): InstanceReply {
        val name = typed.trim()
        // Names from tracked rows and from settings are matched ignoring case, rows first. The
        // stored spelling is then used for removal and in the reply.
        val d = (controller.domains.rows().map { it.name } +
            controller.settings.domains.map { it.name })
            .firstOrNull { it.equals(name, ignoreCase = true) }
            ?: return fail("I can't find a domain called \"$name\".")
        controller.domains.removeManual(d)
        controller.domains.link(d, null)
        return ok("$d was taken out of this app. Nothing changed at the DNS company.",
            obj("domain" to d))
    }

    private fun serverAdd(args: Map<String, String>): InstanceReply {
        // A missing port defaults to 22, but a port that is given and is not a whole number fails
        // rather than falling back.
        val port = args["port"]?.toIntOrNull() ?: if (args["port"] != null) return fail("The port must be a number.") else 22
        val a = ServerAddArgs(
            address = args["address"].orEmpty(),
            name = args["name"],
            user = args["user"] ?: "root",
            port = port,
            keyPath = args["key"],
            domain = args["domain"],
            dnsProject = args["dns"],
            backup = args["backup"],
            trustFirstKey = args["trustHostKey"] == "true",
            waitForCert = args["wait-cert"],
        )
        // Start and return; the job keeps running in the background.
        getAddJob().start(a)?.let { return fail(it) }
        // Reaching here means start gave no refusal message.
        return ok(
            "Adding ${a.address}. It runs in the background and takes several " +
                "minutes.\nWatch it with: ${Brand.cliName} server add progress",
            obj("started" to true, "address" to a.address))
    }

    private fun serverAddProgress(): InstanceReply {
        val job = getAddJob()
        // Phase is read once so the text and JSON agree even if the job moves on. The lines are
        // copied before they are serialised.
        val phase = job.phase
        val o = obj(
            "phase" to phase,
            "error" to job.error.ifBlank { null },
            "lines" to buildJsonArray { job.lines.toList().forEach { add(it) } },
        )
        val out = job.summary() + when (phase) {
            "running" -> "\n(still running)"
            "done"    -> "\n(finished)"
            "failed"  -> "\n(failed)"
            else      -> ""
        }
        // Only a failed job answers with status 1. Running and finished both count as success.
        return if (phase == "failed") done(1, out, o) else ok(out, o)
    }

    private fun keysList(): InstanceReply {
        // Rescan first so the list matches the files now in ~/.ssh.
        controller.keyRec.scanComputer()
        val ks = controller.keyRec.computerKeys.toList()
        if (ks.isEmpty()) return ok("No public keys in ~/.ssh on this computer.", buildJsonArray {})
        val out = table(head = listOf("Name", "File", "Opens"),
            rows = ks.map { k ->
                val name = k.record?.name?.takeIf { it.isNotBlank() } ?: k.path.substringAfterLast('/')
                listOf(name, k.path.substringAfterLast('/'), keysListOpens(k).joinToString(", ").ifBlank { "-" })
            })
        return ok(out, buildJsonArray {
            ks.forEach { k ->
                add(obj("name" to (k.record?.name?.takeIf { it.isNotBlank() } ?: k.path.substringAfterLast('/')),
                    "file" to k.path.substringAfterLast('/'), "fingerprint" to k.pub.fp,
                    "helper" to (k.record?.helper == true),
                    "opens" to buildJsonArray { keysListOpens(k).forEach { add(it) } }))
            }
        })
    }

}
