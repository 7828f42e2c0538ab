/*
 * Turns the relay's text output into page data. view splits one tagged output into "@@name"
 * sections and sends the status, servers, codes and config parts to their own parsers, which share
 * no state. newCode reads a join code from separate output. Lines that don't match a pattern are
 * dropped, and missing numbers become zero or fixed defaults rather than failing.
 */
package org.zalvotix.admin.app

object RelayRead {

    // Text of one "@@name" section of the tagged output, up to the next "@@".
    private fun section(t: String, name: String): String =
        t.substringAfter("@@$name\n", "").substringBefore("@@")

    // Pull the numbers out of the relay's status text.
    fun status(text: String): RelayStatus? {
        val t = plainText(text)
        // Without the "running (version …," line the whole status is null. For example, "The relay
        // is running (version 2.1, up 3h)" gives version "2.1".
        val run = Regex("The relay is running \\(version ([^,)]+),").find(t) ?: return null
        val addr = Regex("(?m)^Address:\\s*(\\S+)").find(t)?.groupValues?.get(1).orEmpty()
        // Gives 0 when a line is missing or a group isn't an integer, so a partial status still
        // builds.
        fun g(m: MatchResult?, i: Int) = m?.groupValues?.get(i)?.toIntOrNull() ?: 0
        // For example, "Servers: 5 joined, 3 online, 1 paused (room for 100)" gives joined 5,
        // online 3, paused 1 and room 100.
        val sv = Regex("(?m)^Servers:\\s*(\\d+) joined, (\\d+) online, (\\d+) paused \\(room for (\\d+)\\)").find(t)
        val dv = Regex("(?m)^Devices:\\s*(\\d+) using it now \\(up to (\\d+) per server\\)").find(t)
        val cd = Regex("(?m)^Codes:\\s*(\\d+) unused").find(t)
        return RelayStatus(
            running = true,
            version = run.groupValues[1],
            address = addr,
            joined = g(sv, 1),
            online = g(sv, 2),
            paused = g(sv, 3),
            room = g(sv, 4),
            devices = g(dv, 1),
            perServer = g(dv, 2),
            openCodes = g(cd, 1),
        )
    }

    // Read the rows of the server list.
    fun servers(text: String): List<RelayServer> = plainText(text)
        .lineSequence()
        .mapNotNull { l ->
            val m = Regex("^([0-9a-f]{16})\\s+(\\d+)\\s+(online|offline|paused)\\s+(\\d+)\\s+(\\S+)\\s*(.*)$")
                .find(l.trim())
            // Only rows that start with a 16-character lowercase hex id match, so headers and
            // blank lines are skipped. The label is whatever text follows the since column.
            if (m != null)
                RelayServer(
                    id = m.groupValues[1],
                    port = m.groupValues[2].toInt(),
                    state = m.groupValues[3],
                    devices = m.groupValues[4].toInt(),
                    since = m.groupValues[5],
                    label = m.groupValues[6].trim(),
                )
            else null
        }
        .toList()

    // Read the rows of the code list.
    fun codes(text: String): List<RelayCode> = plainText(text)
        .lineSequence()
        .mapNotNull { l ->
            val m = Regex("^([a-z2-7]{8})\\s+(\\S+)\\s*(.*)$").find(l.trim())
            // The first column must be 8 characters from a–z and 2–7. The rest of the line,
            // trimmed, becomes the third field.
            if (m != null && m.groupValues[1] != "ID")
                RelayCode(m.groupValues[1], m.groupValues[2], m.groupValues[3].trim())
            else null
        }
        .toList()

    // Read the limit settings out of the relay's config text.
    fun config(text: String): RelayConfig? {
        val kv = HashMap<String, String>()
        for (line in text.lineSequence()) {
            // Lines are trimmed, so indented entries still match. The value stops at whitespace or
            // '#', which cuts off an inline comment.
            val m = Regex("^CFG_CONNECT_(PUBLIC_HOST|MAX_SERVERS|MAX_DEVICES|RATE_MBIT)=([^\\s#]*)")
                .find(line.trim())
            // Surrounding quotes are removed, and a later repeat of a key overwrites the earlier
            // one.
            if (m != null) kv[m.groupValues[1]] = m.groupValues[2].trim('"', '\'')
        }
        // Null only when none of the four keys appear. Otherwise a missing or non-numeric limit
        // falls back to 100, 64 or 25, and the host to empty.
        if (kv.isEmpty()) return null
        return RelayConfig(
            publicHost = kv["PUBLIC_HOST"].orEmpty(),
            maxServers = kv["MAX_SERVERS"]?.toIntOrNull() ?: 100,
            maxDevices = kv["MAX_DEVICES"]?.toIntOrNull() ?: 64,
            rateMbit = kv["RATE_MBIT"]?.toIntOrNull() ?: 25,
        )
    }

    // Turn the whole tagged output into the page's data.
    fun view(out: String): RelayView {
        val t = plainText(out)
        val st = status(section(t, "status"))
        // A problem is set only when the status didn't parse. If the "lp-no-cli" marker appears
        // anywhere, the not-installed message is chosen.
        val problem = when {
            st != null -> null
            t.contains("lp-no-cli") -> "ZalvoTix isn't on this server."
            else -> "The relay didn't answer. It may be stopped or still starting."
        }
        return RelayView(
            status = st,
            servers = servers(section(t, "servers")),
            codes = codes(section(t, "codes")),
            config = config(section(t, "config")),
            problem = problem,
        )
    }

    // Pull the join code out of the output.
    fun newCode(out: String): String? {
        // The code starts with "lpc1-" and may carry an "@host" suffix, including bracketed
        // addresses with colons. The result is null when there is no match.
        val m = Regex("Join code[^:]*:\\s*(lpc1-[A-Za-z0-9_-]+(@[A-Za-z0-9.:\\[\\]-]+)?)")
            .find(plainText(out))
        return m?.groupValues?.get(1)
    }
}
