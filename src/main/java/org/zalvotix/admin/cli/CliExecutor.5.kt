package org.zalvotix.admin.cli

import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonArray
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.install.Engine
import org.zalvotix.admin.platform.InstanceReply
import org.zalvotix.admin.ui.setupItems

/**
 * A headless command line. Each command answers with text for a person and
 * with the same result as JSON for a program.
 */
internal class CliExecutor(private val controller: Controller) {

    /** The result of matching what someone typed against the things there are. */
    private class Pick<T>(val one: T?, val problem: String?)

    // ###### KEYS ############################################################

    /** Puts the helper key on the servers named in [typed] (comma separated),
     *  or on every server it can go to when none is named. */
    private fun keysHelper(typed: String?): InstanceReply {
        /**
         * Only servers reachable over SSH qualify. Servers you are only a member of are excluded,
         * while a null paired still counts.
         */
        val all = controller.servers.filter { controller.hasSsh(it) && it.paired?.isMember() != true }
        val targets = if (typed.isNullOrBlank()) all else typed.split(',').map { it.trim() }.filter { it.isNotEmpty() }.map { n ->
            val picked = pick(n, all, { it.name }, "server")
            // map is inline, so this return leaves keysHelper itself. The first name that doesn't
            // match stops the command before any key is placed.
            picked.one ?: return fail(picked.problem!!)
        }
        /**
         * This is also reached when typed holds only commas or spaces, because every piece is
         * filtered out.
         */
        if (targets.isEmpty()) return fail("There is no server to add the helper key to.")

        val result = runBlocking { controller.keyRec.makeHelper(targets) }
        val failure = result.values.any { it != null }
        /**
         * result is keyed by server id. A null value means the key was added; otherwise the value
         * is the error text.
         */
        val lines = targets.map { s -> "  ${s.name}: ${result[s.id] ?: "added"}" }
        val json = obj(
            "helper" to controller.keyRec.helperLine()?.let { "~/.ssh/zalvotix-helper" },
            "servers" to buildJsonArray {
                targets.forEach { s ->
                    add(obj("name" to s.name, "added" to (result[s.id] == null), "error" to result[s.id]))
                }
            },
        )
        val text = "The helper key is ~/.ssh/zalvotix-helper.\n" + lines.joinToString("\n")
        /**
         * Exit code 1 only when no named server got the key. If at least one succeeded, the reply
         * is ok and the other errors appear per server.
         */
        return if (failure && result.values.all { it != null }) done(1, text, json) else ok(text, json)
    }

    // ###### SERVERS #########################################################

    private fun servers(): InstanceReply {
        val servers = controller.servers
        if (servers.isEmpty()) {
            val text = "No servers yet. Add one in the ${Brand.name} window."
            // An empty JSON array keeps the same shape programs get when servers exist.
            return ok(text, buildJsonArray { })
        }
        val rows = servers.map { s ->
            listOf(
                s.name,
                s.host.ifBlank { "-" },
                reachWord(s),
                companyOf(s) ?: "-",
                planOf(s) ?: "-",
            )
        }
        val json = buildJsonArray {
            servers.forEach { s ->
                add(
                    obj(
                        "name" to s.name,
                        "address" to s.host.ifBlank { null },
                        "reach" to reachWord(s),
                        "company" to companyOf(s),
                        "plan" to planOf(s),
                    )
                )
            }
        }
        return ok(table(listOf("Name", "Address", "State", "Company", "Plan"), rows), json)
    }

    private fun serverStatus(typed: String): InstanceReply {
        val picked = server(typed)
        val s = picked.one ?: return fail(picked.problem!!)
        // Member servers are answered before the Engine check, so they always report known with an
        // empty needs list.
        if (s.paired?.isMember() == true) {
            return ok(
                "${s.name} is a server you belong to. It has no Setup list here.",
                obj("server" to s.name, "known" to true, "needs" to buildJsonArray { }),
            )
        }
        // Unknown servers get known false and no needs field at all.
        if (!Engine.known(controller.installer.ctxFor(s))) {
            return ok(
                "${Brand.name} hasn't looked at ${s.name} yet. Open it in the app, then try again.",
                obj("server" to s.name, "known" to false),
            )
        }
        val items = setupItems(controller, s)
        val text = if (items.needs.isEmpty()) "${s.name}: everything is set up."
        else buildString {
            appendLine("${s.name}: ${if (items.needs.size == 1) "1 thing needs you." else "${items.needs.size} things need you."}")
            append(items.needs.joinToString("\n") { "  ${it.title}: ${it.line}" })
        }
        return ok(text, obj("server" to s.name, "known" to true, "needs" to buildJsonArray {
            items.needs.forEach { item ->
                add(obj("title" to item.title, "line" to item.line, "action" to item.tag?.first))
            }
        }))
    }

}
