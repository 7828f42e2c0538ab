package org.zalvotix.admin.install

import org.zalvotix.admin.health.LpCli

// Reaching a server from anywhere: joins the server to a relay through LibreConnect.
object ConnectStep : Step() {
    override val id = "connect"
    override val title = "Reach it from anywhere"

    override fun applies(x: StepCtx): Boolean {
        val s = x.server ?: return false
        // A server that only serves as a backup target, outside any chosen path,
        // has nothing to reach.
        if (x.path == null && x.c.backupServers.sourceFor(s) != null) return false
        // A paired member server gets nothing here.
        if (s.paired?.isMember == true) return false
        // Only a server running ZalvoTix, installed here, or on the HAVE_LP path.
        return s.runsZalvoTix == true || s.madeHere.contains("install") || x.path == PathId.HAVE_LP
    }

    override fun look(x: StepCtx): StepStatus {
        val s = x.server ?: return StepStatus.ToDo

        // Already enrolled and enabled on this server.
        val st = x.c.connect.states[s.id]
        if (st?.enrolled == true && st.enabled) return StepStatus.Done("Through ${st.relay}")

        // "Not needed" is a decision, not work waiting.
        if (x.chosen(id) == "none") return StepStatus.Done("Not needed")

        // Inferred when the server's own report says it is public.
        val pub = s.paired?.publicAddresses
        // Either an IPv4 or an IPv6 address is enough.
        if (pub != null && (pub.v4.isNotEmpty() || pub.v6.isNotEmpty()))
            return StepStatus.Done("Not needed: it has a public address")

        return StepStatus.ToDo
    }

    override fun optional(x: StepCtx) = true

    override fun skipNote(x: StepCtx) =
        "Devices reach this server only from its own network or by its public address."

    override fun explain(x: StepCtx) = Explain(
        question = "Reach this server from anywhere",
        body = "A relay lets your phone and laptop reach a server behind a router.",
        choices = listOf(
            StepChoice("own", "Use my own relay",
                "An address and a join code.", true),
            StepChoice("lp", "LibreConnect",
                "Paid; coming soon."),
            StepChoice("none", "Not needed",
                "The server has a public address."),
        ),
        info = "Your server keeps an outbound connection to the relay. Devices use the " +
            "relay as their WireGuard endpoint. The relay only carries encrypted traffic and " +
            "keeps no logs.",
    )

    override fun manual(x: StepCtx) = listOf(
        "Get a join code from the relay's owner (the LibreConnect app's New Enrolment Code tool).",
        "On the server: zalvotix security connect enrol RELAY. It asks for the code.",
        "Check with: zalvotix security connect status.",
    )

    override suspend fun act(x: StepCtx, choice: StepChoice, progress: (String) -> Unit): ActResult {
        val s = x.server ?: return ActResult.Failed("There is no server yet.")

        // "Keep doing without it": remember it, so the flow does not ask again.
        if (choice.id == "none") {
            x.choose(id, "none"); x.unskip(id)
            return ActResult.Ok("Not needed.")
        }

        // Turning it off needs no relay or join code.
        if (choice.id == "off") {
            // The script's own result is not checked; the status read after it is what counts.
            x.c.caps.run(s, LpCli.script(arrayOf("security", "connect", "off")), 60)
            x.c.connect.status(s) // re-read, so the summary below is true
            // Drops a stored "none", so look() then goes by the re-read state instead of reporting
            // "Not needed".
            x.forgetChoice(id)
            return ActResult.Ok("Turned off.")
        }

        progress("Joining the relay")
        // The LibreConnect choice always uses its fixed relay. "own" reads the relay field, and a
        // missing field counts as blank.
        val relay = if (choice.id == "lp") "connect.relay.example" else (choice.values["relay"] ?: "")

        // When no relay was given, take it from the part of the code after '@'.
        val code = choice.values["code"] ?: ""
        val from = relay.ifBlank { code.substringAfter('@', "") }

        val err = x.c.connect.turnOn(s, from, code)
        return if (err == null) {
            // Clears an earlier "none", so look() reports the actual enrolment.
            x.forgetChoice(id); x.unskip(id)
            ActResult.Ok(x.c.connect.message)
        } else ActResult.Failed(err)
    }

    override suspend fun verify(x: StepCtx): Verified {
        val s = x.server ?: return Verified(false, "No server yet.")
        val st = x.c.connect.status(s)
        // This is stricter than look(), which does not need the "running" state, so a step shown
        // as Done can still fail here.
        val up = st?.enrolled == true && st.enabled && st.state == "running"
        return Verified(up, when {
            up -> "Connected through ${st.relay}."
            // An enabled service with a blank state reads as "not running"; a disabled one reads
            // as "off".
            st != null -> "LibreConnect is " + (if (st.enabled) st.state.ifBlank { "not running" } else "off") + "."
            else -> "LibreConnect didn't answer."
        })
    }
}
