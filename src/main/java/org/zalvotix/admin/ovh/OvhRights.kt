/*
 * OvhRights holds a fixed list of permission groups, each pairing one plain sentence with the HTTP
 * method and path rules it needs. The rules property flattens every group and drops repeats by
 * method and path. canResize and canUseDedicated take approved rules as "METHOD /path" strings and
 * test them against sample calls through allows, which turns each '*' into a regex wildcard.
 * Nothing here is mutable.
 */
package org.zalvotix.admin.ovh

/**
 * The permissions asked of OVH, grouped and described in plain words.
 */
object OvhRights {

    /**
     * A path may contain '*' to match any run of characters, including slashes.
     */
    class Rule(val method: String, val path: String)

    /**
     * words is the sentence that describes to a person what the rules permit.
     */
    class Group(val words: String, val rules: List<Rule>)

    // Every group is one sentence in everyday words and the rules it asks for.
    val groups = listOf(
        Group("See your servers, their details, renewal dates and the systems OVH can install", listOf(
            Rule("GET", "/vps"), Rule("GET", "/vps/*")
        )),
        Group("Restart a server", listOf(Rule("POST", "/vps/*/reboot"))),
        Group("Turn a server on or off", listOf(Rule("POST", "/vps/*/start"), Rule("POST", "/vps/*/stop"))),
        Group("Open a server's console", listOf(Rule("POST", "/vps/*/getConsoleUrl"))),
        Group("Reinstall a server (this wipes it, and only after you type its name)", listOf(
            Rule("POST", "/vps/*/rebuild")
        )),
        Group("Switch a server to the rescue system and back (needed to encrypt its disk)", listOf(
            Rule("PUT", "/vps/*")
        )),
        Group("See which bigger sizes a server can move to, and what they cost", listOf(
            Rule("GET", "/order/upgrade/vps/*")
        )),
        Group("Change a server's size, only after you confirm the new price", listOf(
            Rule("POST", "/order/upgrade/vps/*")
        )),
        Group("See your dedicated servers, their hardware and renewal dates", listOf(
            Rule("GET", "/dedicated/server"), Rule("GET", "/dedicated/server/*")
        )),
        Group("Restart a dedicated server", listOf(Rule("POST", "/dedicated/server/*/reboot"))),
        Group("Switch a dedicated server to the rescue system and back (needed to encrypt its disks)", listOf(
            Rule("PUT", "/dedicated/server/*")
        )),
        Group("Reinstall a dedicated server (this wipes it, and only after you type its name)", listOf(
            Rule("POST", "/dedicated/server/*/reinstall")
        )),
        Group("See your recent bills", listOf(Rule("GET", "/me/bill*"))),
        Group("See what OVH sells and what it costs", listOf(Rule("GET", "/order/catalog/*"))),
        Group("Build an order (a server, a domain or a free DNS zone) in a basket, so you can see the exact price", listOf(
            Rule("POST", "/order/cart"), Rule("GET", "/order/cart/*"),
            Rule("POST", "/order/cart/*/assign"), Rule("POST", "/order/cart/*/vps"),
            Rule("POST", "/order/cart/*/vps/options"), Rule("POST", "/order/cart/*/domain"),
            Rule("POST", "/order/cart/*/dns"),
            Rule("POST", "/order/cart/*/item/*/configuration"),
            Rule("DELETE", "/order/cart/*")
        )),
        Group("Place the order, only when you press Buy and confirm the price", listOf(
            Rule("POST", "/order/cart/*/checkout")
        )),
        Group("See your domains, their renewal dates and DNS records", listOf(
            Rule("GET", "/domain"), Rule("GET", "/domain/*")
        )),
        Group("Change DNS records (only after you press Apply on a preview, with a backup made first)", listOf(
            Rule("POST", "/domain/zone/*"), Rule("PUT", "/domain/zone/*"),
            Rule("DELETE", "/domain/zone/*")
        )),
        Group("Set a server's reverse DNS", listOf(
            Rule("GET", "/ip/*"), Rule("POST", "/ip/*/reverse"), Rule("DELETE", "/ip/*/reverse/*")
        )),
        Group("Save the owner details of a new domain and hide them in the public whois", listOf(
            Rule("GET", "/me/contact*"), Rule("POST", "/me/contact"), Rule("POST", "/domain/*/owo")
        )),
    )

    // Every rule of every group, without duplicates.
    val rules: List<Rule> get() = groups.flatMap { it.rules }.distinctBy { "${it.method} ${it.path}" }

    // True when the approved rules allow both reading and ordering a server upgrade.
    fun canResize(approved: List<String>): Boolean {
        return listOf("GET" to "/order/upgrade/vps/x", "POST" to "/order/upgrade/vps/x").all { (m, p) ->
            approved.any { allows(it, m, p) }
        }
    }

    // True when the approved rules cover every call the dedicated server menu needs.
    fun canUseDedicated(approved: List<String>): Boolean {
        val needed = listOf(
            "GET" to "/dedicated/server",
            "GET" to "/dedicated/server/x",
            "PUT" to "/dedicated/server/x",
            "POST" to "/dedicated/server/x/reboot",
            "POST" to "/dedicated/server/x/reinstall",
        )
        return needed.all { (method, path) -> approved.any { allows(it, method, path) } }
    }

    // Whether one approved rule, written as "METHOD /path" with '*' as a wildcard,
    // allows the given call. A method of "*" matches any method.
    private fun allows(rule: String, method: String, path: String): Boolean {
        // The method is the text before the first space, uppercased so "get /vps" still matches
        // GET. With no space, the whole rule becomes the method.
        val m = rule.substringBefore(' ').uppercase()
        // A rule with no space yields an empty glob, which matches only an empty path, so it never
        // allows these calls.
        val glob = rule.substringAfter(' ', "")
        if (m != method && m != "*") return false
        val re = Regex(glob.split("*").joinToString(".*") { Regex.escape(it) })
        // matches needs the whole path to fit, so "/vps" allows only "/vps" and not "/vps/x".
        return re.matches(path)
    }
}
