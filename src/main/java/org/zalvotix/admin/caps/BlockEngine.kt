package org.zalvotix.admin.caps

/**
 * Blocks an address at the box's enforcement point, and lists the blocks
 * found there, so the app can show and remove them.
 *
 * ufw, iptables and nftables blocks carry the ID as their comment; a CrowdSec
 * decision carries it in its reason, next to the address in `cscli decisions list`.
 *
 * Every ID and address is checked again here before it goes into a command.
 */
object BlockEngine {
    /**
     * IDs are letters and digits only, so one fits inside single quotes in the shell and matches
     * the lp-block:([A-Za-z0-9]+) patterns in parseList; 4 to 24 characters.
     */
    private val ID = Regex("[A-Za-z0-9]{4,24}")

    fun validId(id: String) = ID.matches(id)
    /** Keep only plain text in a reason that has to fit on one line. */
    fun safeReason(r: String): String =
        r.filter { it.isLetterOrDigit() || it in " .,_-" }.trim().take(60)

    /** For how long, in whole hours where it divides evenly, else seconds; ten years when there is no end. */
    private fun duration(sec: Long?): String =
        if (sec == null) "87600h" else if (sec % 3600 == 0L) "${sec / 3600}h" else "${sec}s"

    /** Whether a block in force still holds after a restart. */
    fun comesBack(m: BlockMethod, caps: Capabilities) = when (m) {
        BlockMethod.CROWDSEC, BlockMethod.UFW, BlockMethod.FIREWALLD, BlockMethod.ZALVOTIX -> true
        // A plain iptables rule is lost on restart unless netfilter-persistent saves it.
        BlockMethod.IPTABLES -> caps.netfilterPersistent
        // The nftables table is not saved, so it is gone after a restart.
        BlockMethod.NFTABLES -> false
    }

    /**
     * The command that puts one block in. ZALVOTIX is refused here; those
     * blocks go through their own command.
     */
    fun apply(m: BlockMethod, r: BlockRequest): String {
        // Both values are checked before any command text is built; a bad one throws
        // IllegalArgumentException and no command is returned.
        require(validId(r.id) && IpAddr.valid(r.address)) { "not a plain id and address" }
        val a = IpAddr.clean(r.address)
        val v6 = IpAddr.isV6(a)
        // parseList finds blocks by this exact prefix, so changing it hides existing blocks from
        // the listing.
        val tag = "lp-block:${r.id}"
        val line = when (m) {
            // Duration example: 7200 gives "2h", 90 gives "90s", null gives "87600h".
            BlockMethod.CROWDSEC ->
                "\$S cscli decisions add --ip '$a' --duration ${duration(r.forSec)} --type ban " +
                    "--reason '$tag ${safeReason(r.reason)}' >/dev/null"
            // ufw uses the first rule that matches, so the deny goes in at position 1 ahead of any
            // allow; if the insert fails, the rule is appended instead.
            BlockMethod.UFW ->
                "\$S ufw insert 1 deny from '$a' to any comment '$tag' >/dev/null 2>&1 || " +
                    "\$S ufw deny from '$a' to any comment '$tag' >/dev/null"
            BlockMethod.FIREWALLD -> {
                // permanent rule plus the live one when there is no end; a block with an end is
                // live only and takes the timeout
                val rule = "rule family=\"${if (v6) "ipv6" else "ipv4"}\" source address=\"$a\" drop"
                // firewalld's timeout is in seconds; with no end, the live rule has no timeout
                // either.
                val timeout = r.forSec?.let { " --timeout=$it" } ?: ""
                val perm = if (r.forSec == null) "\$S firewall-cmd --permanent --add-rich-rule='$rule' >/dev/null && " else ""
                perm +
                    "\$S firewall-cmd --add-rich-rule='$rule'$timeout >/dev/null"
            }
            BlockMethod.ZALVOTIX ->
                error("ZalvoTix blocks go through its own command")
            // Under set -e a failing left side of || does not stop the script, so a failed -C
            // check just leads to the insert.
            BlockMethod.IPTABLES -> {
                // Check first, then insert only what is missing.
                val ipt = if (v6) "ip6tables" else "iptables"
                "\$S $ipt -C INPUT -s '$a' -j DROP -m comment --comment '$tag' 2>/dev/null || " +
                    "\$S $ipt -I INPUT 1 -s '$a' -j DROP -m comment --comment '$tag'; " +
                    // save so it holds through a reboot, where the distro has netfilter-persistent
                    "if command -v netfilter-persistent >/dev/null 2>&1; then \$S netfilter-persistent save >/dev/null 2>&1 || true; fi"
            }
            BlockMethod.NFTABLES -> {
                val set = if (v6) "block6" else "block4"
                val timeout = r.forSec?.let { "timeout ${it}s " } ?: ""
                // The table and set must exist before an element can be added to them.
                nftEnsure() + "; " +
                    "\$S nft add element inet lp_block $set '{ $a ${timeout}comment \"$tag\" }'"
            }
        }
        // The fixed PATH finds the tools, and LC_ALL=C keeps their output in the form parseList
        // reads. sudo -n fails instead of waiting for a password. set -e stops at the first
        // failing step, so "ok" appears only when every step worked.
        return "PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; " +
            "LC_ALL=C; export LC_ALL; unset LANG LANGUAGE\n" +
            "if [ \"\$(id -u)\" = 0 ]; then S=\"\"; else S=\"sudo -n\"; fi\n" +
            "set -e\n$line\necho ok\n"
    }

    /** The command that removes one block. */
    fun remove(m: BlockMethod, id: String, address: String): String {
        // firewalld blocks carry no ID, and the ID goes into no firewalld command.
        require((m == BlockMethod.FIREWALLD || validId(id)) && IpAddr.valid(address)) { "not a plain id and address" }
        val a = IpAddr.clean(address)
        val v6 = IpAddr.isV6(a)
        val tag = "lp-block:$id"
        val line = when (m) {
            // Deleting by address removes every decision on it, not only the one tagged with this
            // ID; a missing decision is not an error.
            BlockMethod.CROWDSEC ->
                "\$S cscli decisions delete --ip '$a' >/dev/null 2>&1 || true"
            // find by the comment, not the address, so it removes this
            // ID and never another block on the same address
            BlockMethod.UFW ->
                "n=0; while [ \$n -lt 20 ]; do " +
                    "num=\$(\$S ufw status numbered 2>/dev/null | grep -F '$tag' | head -1 | sed -n 's/^\\[ *\\([0-9]*\\)\\].*/\\1/p'); " +
                    "[ -n \"\$num\" ] || break; \$S ufw --force delete \"\$num\" >/dev/null; n=\$((n+1)); done"
            BlockMethod.FIREWALLD -> {
                // It may still be in the live set, or already gone by its own
                // timer; either way nothing here means failure to the caller.
                val rule = "rule family=\"${if (v6) "ipv6" else "ipv4"}\" source address=\"$a\" drop"
                "\$S firewall-cmd --permanent --remove-rich-rule='$rule' >/dev/null 2>&1 || true; " +
                    "\$S firewall-cmd --remove-rich-rule='$rule' >/dev/null 2>&1 || true"
            }
            BlockMethod.ZALVOTIX ->
                error("ZalvoTix blocks go through its own command")
            BlockMethod.IPTABLES -> {
                // A block can be added more than once, so delete until it is
                // gone rather than once; then save, so the removal survives
                // a reboot too.
                val ipt = if (v6) "ip6tables" else "iptables"
                "while \$S $ipt -D INPUT -s '$a' -j DROP -m comment --comment '$tag' 2>/dev/null; do :; done; " +
                    "if command -v netfilter-persistent >/dev/null 2>&1; then \$S netfilter-persistent save >/dev/null 2>&1 || true; fi"
            }
            // Deleting an element that is not there is an error in nft, so it is silenced.
            BlockMethod.NFTABLES ->
                "\$S nft delete element inet lp_block ${if (v6) "block6" else "block4"} '{ $a }' 2>/dev/null || true"
        }
        // There is no set -e here, so removing something already gone still ends with "ok".
        return "PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; " +
            "LC_ALL=C; export LC_ALL; unset LANG LANGUAGE\n" +
            "if [ \"\$(id -u)\" = 0 ]; then S=\"\"; else S=\"sudo -n\"; fi\n" +
            "$line\necho ok\n"
    }

    /** Creates the app's own table, sets and drop rules; adding a table,
     *  set or chain that already exists is a no-op in nftables. */
    private fun nftEnsure(): String {
        // Adding a rule is not a no-op when it already exists, so each drop rule is added only
        // when the chain listing does not already name its set. Priority -10 runs before the usual
        // filter at 0, and policy accept leaves all traffic outside the sets alone.
        return "\$S nft add table inet lp_block; " +
            "\$S nft add set inet lp_block block4 '{ type ipv4_addr; flags interval,timeout; }'; " +
            "\$S nft add set inet lp_block block6 '{ type ipv6_addr; flags interval,timeout; }'; " +
            "\$S nft add chain inet lp_block input '{ type filter hook input priority -10; policy accept; }'; " +
            "\$S nft list chain inet lp_block input | grep -q block4 ||" +
            " \$S nft add rule inet lp_block input ip saddr @block4 drop; " +
            "\$S nft list chain inet lp_block input | grep -q block6 ||" +
            " \$S nft add rule inet lp_block input ip6 saddr @block6 drop"
    }

    /** Lists the blocks of every tool present, one section per tool. */
    fun listScript(): String =
        "PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; " +
        "LC_ALL=C; export LC_ALL; unset LANG LANGUAGE\n" +
        "if [ \"\$(id -u)\" = 0 ]; then S=\"\"; else S=\"sudo -n\"; fi\n" +
        "\n" +
        // Missing tools are skipped, present tools are read, so an absent
        // family costs nothing rather than failing the whole read.
        "if command -v cscli >/dev/null 2>&1; then echo \"@@crowdsec\"; \$S cscli decisions list -o json 2>/dev/null; echo; fi\n" +
        "if command -v ufw >/dev/null 2>&1; then echo \"@@ufw\"; \$S ufw status 2>/dev/null; fi\n" +
        "if command -v firewall-cmd >/dev/null 2>&1; then echo \"@@firewalld\"; \$S firewall-cmd --list-rich-rules 2>/dev/null; fi\n" +
        "if command -v iptables >/dev/null 2>&1; then echo \"@@iptables\"; \$S iptables -S INPUT 2>/dev/null; fi\n" +
        "if command -v ip6tables >/dev/null 2>&1; then echo \"@@ip6tables\"; \$S ip6tables -S INPUT 2>/dev/null; fi\n" +
        "if command -v nft >/dev/null 2>&1; then echo \"@@nft\"; \$S nft list table inet lp_block 2>/dev/null; fi\n" +
        "echo \"@@end\"\n"

    /** Reads the listing; a section it does not recognise is skipped. */
    fun parseList(out: String): List<FoundBlock> {
        val found = mutableListOf<FoundBlock>()
        // Lines before the first @@ marker collect under "", which flush skips.
        var section = ""
        val body = StringBuilder()
        fun flush() {
            val t = body.toString()
            body.setLength(0)
            when (section) {
                "crowdsec" -> {
                    // "value" is the address; the reason carries the tag we wrote.
                    for (o in t.split("{").filter { "lp-block:" in it }) {
                        val id = Regex("""lp-block:([A-Za-z0-9]+)""").find(o)?.groupValues?.get(1) ?: continue
                        val v = Regex(""""value"\s*:\s*"([^"]+)"""").find(o)?.groupValues?.get(1) ?: continue
                        found.add(FoundBlock(BlockMethod.CROWDSEC, id, v))
                    }
                }
                "ufw" -> {
                    // the address follows DENY (or DENY IN); the comment carries the ID
                    for (l in t.lineSequence()) {
                        val id = Regex("""lp-block:([A-Za-z0-9]+)""").find(l)?.groupValues?.get(1) ?: continue
                        // ufw status prints the columns To, Action, From, so the token after DENY
                        // is the source.
                        val who = Regex("""DENY(?: IN)?\s+(\S+)""").find(l)?.groupValues?.get(1) ?: continue
                        found.add(FoundBlock(BlockMethod.UFW, id, who.removeSuffix("(v6)")))
                    }
                }
                "firewalld" -> {
                    for (l in t.lineSequence()) {
                        val who = Regex("""source address="([^"]+)"\s+drop""").find(l)?.groupValues?.get(1) ?: continue
                        // no comment to read, so identified by the listing it came from
                        found.add(FoundBlock(BlockMethod.FIREWALLD, "", who))
                    }
                }
                "iptables", "ip6tables" -> {
                    // each line:  -A INPUT -s 203.0.113.5/32 -j DROP -m comment --comment lp-block:ID
                    for (l in t.lineSequence()) {
                        val id = Regex("""lp-block:([A-Za-z0-9]+)""").find(l)?.groupValues?.get(1) ?: continue
                        // iptables -S prints the mask, /32 or /128, which is dropped to leave the
                        // bare address; ip6tables lines are also reported as IPTABLES.
                        val who = Regex("""-s (\S+)""").find(l)?.groupValues?.get(1) ?: continue
                        found.add(FoundBlock(BlockMethod.IPTABLES, id,
                            who.removeSuffix("/32").removeSuffix("/128")))
                    }
                }
                "nft" -> {
                    // each element carries its own comment and timeout.
                    // One regex over the whole listing, as nft prints them.
                    val re = Regex("""([0-9a-fA-F.:/]+)\s+(?:timeout \S+\s+)?(?:expires \S+\s+)?comment "lp-block:([A-Za-z0-9]+)"""")
                    re.findAll(t).forEach { m ->
                        found.add(FoundBlock(BlockMethod.NFTABLES, m.groupValues[2], m.groupValues[1]))
                    }
                }
                else -> {}
            }
        }
        for (raw in out.lineSequence()) {
            if (raw.startsWith("@@")) { flush(); section = raw.substring(2).trim() }
            else body.appendLine(raw)
        }
        // The last section has no marker after it, so it is flushed here.
        flush()
        return found
    }
}
