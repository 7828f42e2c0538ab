/*
 * Collects a server's address, login user, SSH port and optional display name, checks them, and
 * creates or updates the saved server record. `look` and `verify` both need that record, so they
 * report nothing done until `act` has saved one. `look` reads the stored reach state. `verify`
 * actively tries a TCP connection to the SSH target.
 */
package org.zalvotix.admin.install

import kotlinx.coroutines.withContext
import org.zalvotix.admin.app.Commands
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.newId

/**
 * Where the server is and how to log in over SSH.
 */
object ReachStep : Step() {
    override val id = "reach"
    override val title = "Reach the server"
    override fun applies(x: StepCtx) = true

    override fun look(x: StepCtx): StepStatus {
        val s = x.server ?: return StepStatus.ToDo
        return when (x.c.reach[s.id]) {
            Reach.ONLINE, Reach.WAITING_UNLOCK -> StepStatus.Done("It answers")
            else                               -> StepStatus.ToDo
        }
    }

    override fun explain(x: StepCtx) = Explain(
        question       = "Address and login",
        body        = "Where the server is, and the user that logs in over SSH.",
        info    = Brand.name + " logs in with SSH. A name from your SSH config also works as the " +
                     "address.",
    )

    override suspend fun act(x: StepCtx, choice: StepChoice, progress: (String) -> Unit): ActResult {
        val v = choice.values
        val host = v["host"]?.trim().orEmpty()
        val user = v["user"]?.trim().orEmpty().ifBlank { "root" }
        // A blank port becomes 22. Non-numeric text such as "abc" becomes 0, so it fails the range
        // check below with the port message instead of throwing.
        val port = v["port"]?.trim().orEmpty().ifBlank { "22" }.toIntOrNull() ?: 0

        if (!hostOk.matches(host)) return ActResult.Failed("Enter the server's address: a name or an IP address.")
        if (!userOk.matches(user)) return ActResult.Failed("The login name looks wrong. Use lower-case letters, digits, - and _.")
        if (port !in 1..65535)     return ActResult.Failed("The port must be a number from 1 to 65535.")

        val name = v["name"]?.trim().orEmpty().ifBlank { host }
        // The name clash check runs only when creating a new server, because an existing server
        // keeps its name below.
        if (x.server == null) x.c.sshNames.nameProblem(null, name)?.let { return ActResult.Failed(it) }

        // An existing server keeps its id and name; only host, user and port are replaced.
        val server = (x.server?.copy(host = host, sshUser = user, sshPort = port))
            ?: org.zalvotix.admin.model.Server(newId(), name = name, host = host, sshUser = user, sshPort = port)
        x.c.upsert(server)
        return ActResult.Ok("Saved", server.id)
    }

    override suspend fun verify(x: StepCtx): Verified {
        val s = x.server ?: return Verified(false, "No server yet.")
        val target = Commands.sshTarget(s, x.c.hosts)
            ?: return Verified(false, "No address.")
        // The connection attempt runs inside `withContext` on the controller's io context, with
        // 4000 as the timeout argument.
        val up = withContext(x.c.p.io) { x.c.p.net.tcpOpen(target.first, target.second, 4000) }
        return if (up)
            Verified(true, "It answers on port ${target.second}.")
        else
            Verified(false, "Nothing answers on ${target.first}:${target.second}.")
    }

    // A host name is letters, digits, dots, dashes and underscores, with colons and brackets for an IPv6 address.
    private val hostOk = Regex("[A-Za-z0-9._:\\-\\[\\]]{1,253}")
    /**
     * The user must start with a lower-case letter or underscore, at most 32 characters in all;
     * the default "root" passes.
     */
    private val userOk = Regex("[a-z_][a-z0-9_-]{0,31}")
}
