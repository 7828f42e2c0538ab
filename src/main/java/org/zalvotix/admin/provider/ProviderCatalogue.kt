/*
 * Holds a fixed, ordered table of provider entries and answers lookups over it. Each entry pairs
 * what the app can do with a provider (its jobs, capability set and level) with the text, fields
 * and steps shown while connecting it. Account keys may carry a '#' suffix for a second account of
 * the same provider, and the lookups that take keys strip that suffix before comparing it with an
 * entry's id. Every lookup scans the list from front to back, so when several entries match, the
 * earlier one is returned, and filtered results keep the list's order. The capability query keeps
 * only entries that have the capability and also match at least one of the connected keys passed
 * in.
 */
package org.zalvotix.admin.provider

import org.zalvotix.admin.brand.Brand

/**
 * The whole set of providers the app knows about, in one place.
 */
object ProviderCatalogue {

    /**
     * One process-wide flag that starts false. Because it is a public var on a singleton object,
     * any caller can change it, and every reader sees the same value afterwards.
     */
    var previews: Boolean = false

    /**
     * One list that several entries below share by reference: Hetzner Cloud, UpCloud,
     * DigitalOcean, deSEC and Hetzner DNS. Each of them therefore asks for a single secret under
     * the key "token". It is declared above all on purpose. An object's properties are set in
     * declaration order, so if it came after the list, the entries built during the list's
     * initialisation would read it before it had been set.
     */
    private val tokenField: List<SecretField> = listOf(SecretField("token", "API token", "Paste it here"))

    /**
     * The order of this list is meaningful. byId, getManaged and registrarNamed each return the
     * first matching entry, and forJob and with keep this order in what they return. Ids must be
     * unique, since a later entry with an id already used could never be found by byId. Ids must
     * also contain no '#', because baseId cuts every key at its first '#' before comparing. For
     * each entry, the keys of canNow are drawn from that entry's jobs. Its capabilities set is
     * what the capability query tests, separately from jobs.
     */
    val all: List<ProviderInfo> = listOf(

        ProviderInfo(
            id = "ovh",
            name = "OVH",
            jobs = listOf(ProviderJob.SERVERS, ProviderJob.DNS, ProviderJob.DOMAINS),
            canNow = mapOf(
                ProviderJob.SERVERS to "List, order, reinstall, restart and power servers; fresh console links",
                ProviderJob.DNS to "Show and change DNS records with a preview, a backup and undo; DNSSEC status; reverse DNS",
                ProviderJob.DOMAINS to "List domains with renewal dates; search and buy a new one"),
            planned = listOf("Renewal reminders"),
            capabilities = setOf(
                Capability.CHECK_KEY, Capability.LIST_SERVERS, Capability.BUY_SERVERS,
                Capability.POWER_SERVERS, Capability.DNS_RECORDS, Capability.REGISTER_DOMAINS
            ),
            serversAutomation = "full",
            level = ProviderLevel.FULL,
            privacy = "French company, servers in Europe, Canada and the US. It sees your orders and your servers' traffic like any host.",
            country = "France",
            serversIn = listOf("France", "Germany", "Poland", "United Kingdom", "Italy", "Canada", "United States", "Singapore", "Australia", "India"),
            guideUrl = "https://docs.ovhcloud.com/en/guides/manage-and-operate/api/first-steps",
            steps = listOf(
                ConnectStep("Choose your region",
                    "Europe, Canada or the US, as on your OVH account. The next page asks."),
                ConnectStep("Make an application on OVH's key page",
                    "Sign in, then give it the name ZalvoTix and the description ZalvoTix app. OVH shows an application key and a secret."),
                ConnectStep("Paste the key and the secret", "They are kept in LibreVault and nowhere else."),
                ConnectStep("Press Connect and approve",
                    "OVH's own page lists exactly what ${Brand.name} may do. Press Authorise."),
                ConnectStep("Done", "The app shows Connected and the rights it holds.")
            ),
            ready = true,
            signUpUrl = "https://www.ovhcloud.com/",
            tagline = "Large European cloud and domain company",
            nameserverPath = "Web Cloud, Domain names, the domain, DNS servers, Change DNS servers",
            recordPath = "Web Cloud, Domain names, the domain, DNS zone, Add an entry"
        ),


        ProviderInfo(
            id = "contabo",
            name = "Contabo",
            jobs = listOf(ProviderJob.SERVERS),
            canNow = mapOf(
                ProviderJob.SERVERS to "List, order and reinstall servers; fresh Debian with your SSH key; encrypted disk set-up"),
            planned = listOf("Restart and power from a server's page"),
            capabilities = setOf(Capability.CHECK_KEY, Capability.LIST_SERVERS, Capability.BUY_SERVERS),
            serversAutomation = "full",
            level = ProviderLevel.FULL,
            privacy = "German company, servers in Europe, the UK, the US, Asia and Australia. It sees your orders and your servers' traffic like any host.",
            country = "Germany",
            fields = listOf(
                SecretField("clientId", "Client ID", "Shown on the API page", false),
                SecretField("clientSecret", "Client secret", "Shown on the API page"),
                SecretField("apiUser", "API user", "Your Contabo email address", false),
                SecretField("apiPassword", "API password", "The one you set on the API page")
            ),
            steps = listOf(
                ConnectStep("Open Contabo's API page", "Sign in to your customer control panel.",
                    "https://my.contabo.com/api/details"),
                ConnectStep("Set an API password",
                    "Contabo asks for a new password for the API on that page. Use one only for ${Brand.name}: it is not your website password."),
                ConnectStep("Copy the Client ID and the Client Secret", "Both are shown on the same page."),
                ConnectStep("Note the API user", "It is the email address you sign in to Contabo with."),
                ConnectStep("Paste the four codes below",
                    "They are checked once with a read-only question and kept in LibreVault.")
            ),
            signUpUrl = "https://contabo.com/en/vps/",
            buyNote = "Contabo cannot price an order in advance, so the plan page shows its list prices and the final amount is on Contabo's invoice.",
            guideUrl = "https://my.contabo.com/api/details",
            preview = true,
            serversIn = listOf("Germany", "United Kingdom", "United States", "Singapore", "Japan", "Australia", "India"),
            tagline = "German host with low-priced, large servers"
        ),

        ProviderInfo(
            id = "njalla",
            name = "Njalla",
            jobs = listOf(ProviderJob.DNS, ProviderJob.DOMAINS, ProviderJob.SERVERS),
            canNow = mapOf(
                ProviderJob.SERVERS to "List, order and reinstall servers; fresh Debian with your SSH key",
                ProviderJob.DNS to "Show and change records safely, with a preview, a backup and undo",
                ProviderJob.DOMAINS to "List your domains with renewal dates; search and buy a new one from your wallet"),
            planned = listOf("Restart and power from a server's page"),
            capabilities = setOf(
                Capability.CHECK_KEY, Capability.LIST_SERVERS, Capability.BUY_SERVERS,
                Capability.DNS_RECORDS, Capability.REGISTER_DOMAINS
            ),
            serversAutomation = "full",
            level = ProviderLevel.FULL,
            privacy = "Privacy company based in Saint Kitts and Nevis, with its servers in Sweden. It registers domains in its own name, so your details are not in the public record. Paid from a prepaid wallet.",
            country = "Saint Kitts and Nevis",
            buyNote = "Njalla is paid from a prepaid wallet. Add credit in your account before you buy a domain or a server; the app checks the balance first and never orders when it is too low. Its servers have no rescue system, so the disk cannot be encrypted from the app.",
            fields = listOf(SecretField("token", "API token", "Paste it here")),
            steps = listOf(
                ConnectStep("Sign in to Njalla and open the API settings", "Settings, then API.",
                    "https://njal.la/settings/api/"),
                ConnectStep("Make a token",
                    "Add an access token. Leave the allowed methods and addresses open so ${Brand.name} can list, buy and edit.",
                    "https://njal.la/settings/api/", settings = listOf("Comment" to "ZalvoTix")),
                ConnectStep("Copy the token now",
                    "Paste it below. It is checked once with a read-only question and kept in LibreVault."),
                ConnectStep("Add credit to your wallet",
                    "Needed for a domain or a server. The wallet is under Settings in your account.",
                    "https://njal.la/settings/")
            ),
            signUpUrl = "https://njal.la/",
            guideUrl = "https://njal.la/api/",
            preview = true,
            automation = "full",
            serversIn = listOf("Sweden"),
            tagline = "Registers domains in its own name for your privacy",
            mostPrivate = true,
            nameserverPath = "Domains, the domain, DNS settings",
            recordPath = "Domains, the domain, DNS settings, Add record"
        ),

        ProviderInfo(
            id = "hetzner-cloud",
            name = "Hetzner Cloud",
            jobs = listOf(ProviderJob.SERVERS, ProviderJob.STORAGE),
            canNow = mapOf(
                ProviderJob.SERVERS to "List, order and reinstall servers with the real price of each place; fresh Debian with your SSH key; encrypted disk set-up",
                ProviderJob.STORAGE to "Give each server its own sub-account and folder on your Storage Box, and set up its backups there (not tried on a real box yet)"),
            planned = listOf("Restart and power from a server's page"),
            capabilities = setOf(
                Capability.CHECK_KEY, Capability.LIST_SERVERS, Capability.BUY_SERVERS,
                Capability.STORE_BACKUPS
            ),
            serversAutomation = "full",
            level = ProviderLevel.FULL,
            privacy = "German company, servers in Germany, Finland, the US and Singapore. Billed by the hour.",
            country = "Germany",
            fields = tokenField,
            steps = listOf(
                ConnectStep("Sign in to the Hetzner Console and open (or make) the project for your servers",
                    "Keys belong to one project, so the servers ${Brand.name} sees are the ones in that project.",
                    "https://console.hetzner.cloud/"),
                ConnectStep("Make an API token",
                    "In the project open Security, then API tokens, then Generate API token.",
                    "https://console.hetzner.cloud/",
                    settings = listOf("Description" to "ZalvoTix", "Permissions" to "Read & Write")),
                ConnectStep("Copy the token now", "Hetzner shows it only once. Paste it below."),
                ConnectStep("For backups: have a Storage Box",
                    "Order one at hetzner.com/storage/storage-box if you have none. Then open it, choose Settings, and switch on SSH support. ${Brand.name} cannot do that part for you.",
                    "https://console.hetzner.com/")
            ),
            signUpUrl = "https://www.hetzner.com/cloud",
            guideUrl = "https://docs.hetzner.cloud/",
            preview = true,
            serversIn = listOf("Germany", "Finland", "United States", "Singapore"),
            tagline = "German cloud host, billed by the hour"
        ),

        ProviderInfo(
            id = "upcloud",
            name = "UpCloud",
            jobs = listOf(ProviderJob.SERVERS),
            canNow = mapOf(
                ProviderJob.SERVERS to "List, order and restart servers with the real price of each place; fresh Debian with your SSH key; encrypted disk set-up"),
            planned = listOf("Show the account's credit"),
            capabilities = setOf(
                Capability.CHECK_KEY, Capability.LIST_SERVERS, Capability.BUY_SERVERS,
                Capability.POWER_SERVERS
            ),
            serversAutomation = "full",
            level = ProviderLevel.FULL,
            privacy = "Finnish company, servers in Finland, Germany, the Netherlands, the UK, the US and Singapore. Billed by the hour.",
            country = "Finland",
            fields = tokenField,
            steps = listOf(
                ConnectStep("Sign in to the UpCloud Control Panel",
                    "Use the account the servers should belong to.", "https://hub.upcloud.com/"),
                ConnectStep("Make an API token",
                    "Open your account's API tokens page and make a new token. Give it no expiry limit you do not want, and leave the allowed addresses open so this computer can use it.",
                    "https://hub.upcloud.com/", settings = listOf("Name" to "ZalvoTix")),
                ConnectStep("Copy the token now", "UpCloud shows it only once. Paste it below.")
            ),
            freeCredit = FreeCredit("Up to \u20ac500 with their sign-up offers", "2026-11-03",
                "https://upcloud.com/products/cloud-servers/"),
            signUpUrl = "https://upcloud.com/products/cloud-servers/",
            buyNote = "UpCloud has no rescue system, so the app encrypts the disk from a small helper server that runs for about 15 minutes in the same place and is deleted afterwards. It costs a few cents.",
            guideUrl = "https://developers.upcloud.com/1.3/24-api-tokens/",
            preview = true,
            serversIn = listOf("Finland", "Germany", "Netherlands", "United Kingdom", "United States", "Singapore"),
            tagline = "Finnish cloud host with fast servers",
            about = "A Finnish cloud company that rents fast servers by the hour."
        ),

        ProviderInfo(
            id = "alphavps",
            name = "AlphaVPS",
            jobs = listOf(ProviderJob.SERVERS),
            canNow = mapOf(
                ProviderJob.SERVERS to "Read its plans and places with stock, fill the order in, wait for the server and encrypt its disk. You sign in and pay on its website."),
            capabilities = setOf(Capability.LIST_SERVERS, Capability.BUY_SERVERS),
            serversAutomation = "window",
            level = ProviderLevel.WINDOW,
            privacy = "Bulgarian company, servers in Bulgaria, the UK, Germany and the US. It has no customer API: the app works through its website.",
            country = "Bulgaria",
            verifiable = false,
            signUpUrl = "https://alphavps.com/",
            buyNote = "AlphaVPS has no way for apps to order servers, so the app works through AlphaVPS's own website in a private window. You sign in and pay there yourself; the app does the rest. It never presses pay, and nothing about your AlphaVPS account is kept.",
            preview = true,
            serversIn = listOf("Bulgaria", "United Kingdom", "Germany", "United States"),
            tagline = "Low-priced servers, ordered through its website",
            about = "A Bulgarian host with low-priced cloud servers."
        ),

        ProviderInfo(
            id = "digitalocean",
            name = "DigitalOcean",
            jobs = listOf(ProviderJob.SERVERS),
            canNow = mapOf(
                ProviderJob.SERVERS to "Check the token. Listing and ordering servers comes with the server wizard."),
            planned = listOf("List and order servers"),
            capabilities = setOf(Capability.CHECK_KEY),
            level = ProviderLevel.FULL,
            privacy = "US company, data centres worldwide. Subject to US law.",
            country = "United States",
            fields = tokenField,
            steps = listOf(
                ConnectStep("Sign in to DigitalOcean and open the API page", "",
                    "https://cloud.digitalocean.com/account/api/tokens"),
                ConnectStep("Generate a new token", "", "https://cloud.digitalocean.com/account/api/tokens",
                    settings = listOf(
                        "Token name" to "ZalvoTix",
                        "Expiration" to "1 year (${Brand.name} warns you before it ends)",
                        "Scopes" to "Full access, or custom with at least \"account: read\"")),
                ConnectStep("Copy the token now", "DigitalOcean shows it only once. Paste it below.")
            ),
            ready = true,
            signUpUrl = "https://www.digitalocean.com/",
            serversIn = listOf("United States", "Canada", "United Kingdom", "Netherlands", "Germany", "Singapore", "India", "Australia"),
            tagline = "US cloud host with data centres worldwide"
        ),

        ProviderInfo(
            id = "any-vps",
            name = "Any other provider",
            jobs = listOf(ProviderJob.SERVERS),
            canNow = mapOf(
                ProviderJob.SERVERS to "Add the server by its address; SSH, unlock, health and updates all work"),
            capabilities = setOf(Capability.HOLD_SECRETS),
            level = ProviderLevel.HALF,
            privacy = "AlphaVPS and most small hosts have no customer API. Nothing is shared with them beyond what you buy.",
            country = "Your choice",
            steps = listOf(
                ConnectStep("Buy a server on the company's website",
                    "Pick Debian 13 if you can. Write down the address and the root login they send."),
                ConnectStep("Add it to ${Brand.name}",
                    "Press the button below and fill in what you know. ${Brand.name} does the rest over SSH, including the encrypted-disk setup from the wizard.")
            ),
            ready = true,
            verifiable = false
        ),

        ProviderInfo(
            id = "desec",
            name = "deSEC",
            jobs = listOf(ProviderJob.DNS),
            canNow = mapOf(
                ProviderJob.DNS to "Show and change records one set at a time, with a preview, a backup and undo; DNSSEC details"),
            capabilities = setOf(Capability.CHECK_KEY, Capability.DNS_RECORDS),
            level = ProviderLevel.SINGLE,
            privacy = "Non-profit DNS host in Germany, free, with DNSSEC. It sees which names you publish, nothing else.",
            country = "Germany",
            fields = tokenField,
            steps = listOf(
                ConnectStep("Sign in to deSEC (or register, it is free)", "", "https://desec.io/"),
                ConnectStep("Make a token", "Open Token management and press the plus button.",
                    "https://desec.io/tokens",
                    settings = listOf(
                        "Name" to "ZalvoTix",
                        "Can manage tokens" to "On, so ${Brand.name} can make a key for one domain",
                        "Expiry (max age)" to "Leave empty",
                        "Allowed IP addresses" to "Leave as they are")),
                ConnectStep("Copy the token now", "deSEC shows it only once. Paste it below.")
            ),
            ready = true,
            signUpUrl = "https://desec.io/",
            guideUrl = "https://desec.readthedocs.io/en/latest/auth/tokens.html",
            freeDns = true,
            dnsRecommended = true,
            tagline = "Free, privacy-first DNS",
            about = "A free, non-profit DNS company. Open source, and it does not track you.",
            mostPrivate = true
        ),

        ProviderInfo(
            id = "namecheap",
            name = "Namecheap",
            jobs = listOf(ProviderJob.DNS, ProviderJob.DOMAINS),
            canNow = mapOf(
                ProviderJob.DNS to "Show and change records safely (it reads the whole list, changes only what you asked and checks the rest is intact)",
                ProviderJob.DOMAINS to "List your domains with renewal dates; search and buy a new one"),
            capabilities = setOf(
                Capability.CHECK_KEY, Capability.DNS_RECORDS, Capability.REGISTER_DOMAINS
            ),
            level = ProviderLevel.SINGLE,
            privacy = "US company. Free WHOIS privacy on most domains. It sees your domains and your DNS records.",
            country = "United States",
            fields = listOf(
                SecretField("apiUser", "Username", "Your Namecheap username", false),
                SecretField("apiKey", "API key", "Paste it here", shape = "[0-9a-fA-F]{32}"),
                SecretField("clientIp", "This computer's public address", "The address you allowed",
                    false, aliases = listOf("client ip", "ip address", "whitelisted ip"),
                    shape = "\\d{1,3}(?:\\.\\d{1,3}){3}", auto = true)
            ),
            steps = listOf(
                ConnectStep("Turn on API access", "Opens in a tab here \u00b7 switch it on, accept the terms",
                    "https://ap.www.namecheap.com/settings/tools/apiaccess/"),
                ConnectStep("Add this address under \"Whitelisted IPs\"", "", kind = "address"),
                ConnectStep("Copy the API key there", "It's filled in below by itself when you copy it")
            ),
            ready = true,
            signUpUrl = "https://www.namecheap.com/",
            buyNote = "Namecheap only allows API access on accounts with at least \$50 balance, 20 domains, or \$50 spent in the last two years. It also only answers requests from a public address you have allowed, so a home connection whose address changes needs the list updated.",
            guideUrl = "https://www.namecheap.com/support/knowledgebase/article.aspx/9739/63/api-faq/",
            caveat = "Namecheap only lets apps like ${Brand.name} connect once your account has \$50 in it, 20 domains or \$50 spent. Until then you'd add the records yourself.",
            automation = "semi",
            tagline = "Popular domain seller",
            nameserverPath = "Domain List, Manage, Nameservers, Custom DNS",
            recordPath = "Domain List, Manage, Advanced DNS, Add New Record",
            linkInfo = "Namecheap has no \"approve\" button, so you copy two things across: the address Namecheap should trust, and the API key it makes. The key is checked once with a read-only question and kept only in LibreVault."
        ),

        ProviderInfo(
            id = "porkbun",
            name = "Porkbun",
            jobs = listOf(ProviderJob.DNS, ProviderJob.DOMAINS),
            canNow = mapOf(
                ProviderJob.DNS to "Show and change records safely, with a preview, a backup and undo; hand over the DNSSEC fingerprint",
                ProviderJob.DOMAINS to "List your domains with renewal dates; search and buy a new one"),
            capabilities = setOf(
                Capability.CHECK_KEY, Capability.DNS_RECORDS, Capability.REGISTER_DOMAINS
            ),
            level = ProviderLevel.SINGLE,
            privacy = "US domain seller. Free WHOIS privacy. API access is switched on per domain.",
            country = "United States",
            fields = listOf(
                SecretField("apiKey", "API key", "Starts with pk1_",
                    aliases = listOf("apikey"), shape = "pk1_[A-Za-z0-9]+"),
                SecretField("secretKey", "Secret key", "Starts with sk1_",
                    aliases = listOf("secretapikey"), shape = "sk1_[A-Za-z0-9]+")
            ),
            steps = listOf(
                ConnectStep("Sign in to Porkbun and open the API page", "Account, then API Access.",
                    "https://porkbun.com/account/api"),
                ConnectStep("Make a key", "Create an API key. Porkbun shows an API key and a secret key.",
                    "https://porkbun.com/account/api", settings = listOf("Name" to "ZalvoTix")),
                ConnectStep("Switch API access on for each domain",
                    "Domain Management, the domain's Details, then API ACCESS on."),
                ConnectStep("Copy both keys now", "Porkbun shows the secret only once. Paste them below.")
            ),
            preview = true,
            signUpUrl = "https://porkbun.com/",
            guideUrl = "https://kb.porkbun.com/article/190-getting-started-with-the-porkbun-api",
            buyNote = "Porkbun switches API access on for each domain: open the domain's Details and turn on API ACCESS before its records can be read here.",
            automation = "full",
            tagline = "Low-priced domain seller",
            nameserverPath = "Domain Management, Details, Authoritative Nameservers, Edit",
            recordPath = "Domain Management, DNS, Add"
        ),

        ProviderInfo(
            id = "hetzner-dns",
            name = "Hetzner DNS",
            jobs = listOf(ProviderJob.DNS),
            canNow = mapOf(
                ProviderJob.DNS to "Show and change records safely, with a preview, a backup and undo; start DNS for a domain registered elsewhere"),
            capabilities = setOf(Capability.CHECK_KEY, Capability.DNS_RECORDS),
            level = ProviderLevel.SINGLE,
            privacy = "German company. Free DNS hosting for domains registered anywhere.",
            country = "Germany",
            fields = tokenField,
            steps = listOf(
                ConnectStep("Sign in to the Hetzner DNS Console", "", "https://dns.hetzner.com/"),
                ConnectStep("Make an API token",
                    "Open your profile menu, then API tokens, then Create access token.",
                    "https://dns.hetzner.com/settings/api-token", settings = listOf("Name" to "ZalvoTix")),
                ConnectStep("Copy the token now", "Hetzner shows it only once. Paste it below.")
            ),
            preview = true,
            signUpUrl = "https://www.hetzner.com/dns-console",
            guideUrl = "https://docs.hetzner.com/dns-console/dns/general/api-access-token/",
            freeDns = false,
            automation = "full",
            tagline = "Free DNS hosting"
        ),

        ProviderInfo(
            id = "backblaze-b2",
            name = "Backblaze B2",
            jobs = listOf(ProviderJob.STORAGE),
            canNow = mapOf(
                ProviderJob.STORAGE to "Check the key and find the bucket it can reach"),
            planned = listOf("Use a bucket as a ZalvoTix backup destination"),
            capabilities = setOf(Capability.CHECK_KEY, Capability.STORE_BACKUPS),
            level = ProviderLevel.SINGLE,
            privacy = "US company with data centres in the US and the EU. Object storage; backups are encrypted before upload.",
            country = "United States",
            fields = listOf(
                SecretField("keyId", "Key ID", "Starts with a number", false),
                SecretField("key", "Application key", "Paste it here")
            ),
            steps = listOf(
                ConnectStep("Sign in to Backblaze and make a bucket for the backups",
                    "Buckets, then Create a bucket. Keep Private and leave encryption on.",
                    "https://secure.backblaze.com/b2_buckets.htm",
                    settings = listOf("Bucket name" to "a name only you use", "Files in bucket" to "Private")),
                ConnectStep("Make an application key for that bucket only",
                    "Application Keys, then Add a New Application Key. Do not use the master key.",
                    "https://secure.backblaze.com/app_keys.htm",
                    settings = listOf(
                        "Name of key" to "ZalvoTix",
                        "Allow access to bucket" to "the bucket you just made",
                        "Type of access" to "Read and Write",
                        "File name prefix" to "Leave empty")),
                ConnectStep("Copy both codes now",
                    "The Key ID and the application key. Backblaze shows the key only once. Paste them below.")
            ),
            ready = true,
            signUpUrl = "https://www.backblaze.com/cloud-storage"
        ),

        ProviderInfo(
            id = "mullvad",
            name = "Mullvad",
            jobs = listOf(ProviderJob.VPN),
            canNow = mapOf(
                ProviderJob.VPN to "Keep the account number safe in LibreVault"),
            planned = listOf("Route chosen servers through Mullvad"),
            capabilities = setOf(Capability.VPN_ACCOUNT, Capability.HOLD_SECRETS),
            level = ProviderLevel.SINGLE,
            privacy = "Swedish VPN. No email needed, only an account number, and it says it keeps no activity logs.",
            country = "Sweden",
            fields = listOf(SecretField("account", "Account number", "16 digits")),
            steps = listOf(
                ConnectStep("Make an account on Mullvad's site (no email needed)",
                    "Pay for time on it, then note the account number.", "https://mullvad.net/en/account/create"),
                ConnectStep("Paste the account number below", "It is 16 digits.")
            ),
            ready = true,
            verifiable = false,
            signUpUrl = "https://mullvad.net/",
            buyNote = "Mullvad has no public way to check an account number, so ${Brand.name} only checks that it has 16 digits and keeps it in LibreVault. The number is also your login: keep it private."
        ),
    )

    /**
     * The provider id of an account key: a second account of a provider
     * carries a suffix such as "#2".
     */
    fun baseId(key: String): String = key.substringBefore('#')

    /**
     * Strips any account suffix from the argument first, so a plain id and an account key both
     * work. For example, "hetzner-cloud#2" becomes "hetzner-cloud" and finds the Hetzner Cloud
     * entry, while "ovh" is unchanged and finds OVH. Because substringBefore returns the whole
     * string when there is no '#', an id without a suffix passes through as it is. An unknown id
     * gives null, and so does "#2" alone, since it reduces to an empty string that no entry here
     * uses as its id. The scan is linear over all, calling baseId once per entry.
     */
    fun byId(id: String): ProviderInfo? = all.firstOrNull { it.id == baseId(id) }

    /**
     * Returns the first entry, in list order, that has both freeDns and built set, or null when
     * none does. Among the entries that pass freeDns explicitly, deSEC sets it to true and Hetzner
     * DNS sets it to false. No entry here passes built, so whether deSEC qualifies depends on the
     * value that ProviderInfo itself gives built.
     */
    fun getManaged(): ProviderInfo? = all.firstOrNull { it.freeDns && it.built }

    /**
     * An entry counts as a registrar when DOMAINS is among its jobs or when it has a
     * nameserverPath. For example, OVH, Njalla, Namecheap and Porkbun all list DOMAINS, so each is
     * a registrar regardless of its path. Because this is a getter, it is worked out again on
     * every access rather than stored. Being private, it is used only inside this object, which at
     * present means by registrarNamed.
     */
    private val ProviderInfo.registrar get() = ProviderJob.DOMAINS in jobs || nameserverPath != null

    /** A domain or DNS provider whose name appears in [name], ignoring case. */
    fun registrarNamed(name: String?): ProviderInfo? {
        // A null, empty or whitespace-only name returns null at once, so no scan happens.
        // Otherwise the name is lowercased once, before the loop. Kotlin's lowercase() does not
        // depend on the device locale, so the comparison below behaves the same on every system.
        val host = name?.lowercase()?.takeIf { it.isNotBlank() } ?: return null
        // This is a containment test, not an equality test: the lowercased provider name must
        // appear somewhere inside the given text. For example, "Registrar: Namecheap, Inc."
        // lowercases to text that contains "namecheap", so it returns Namecheap, provided no
        // earlier registrar's name also appears in it. A name with several words, such as "hetzner
        // dns", matches only when those words appear together with a single space between them.
        // When the names of several registrars appear in the text, the one placed earlier in all
        // wins.
        return all.firstOrNull {
            it.registrar && host.contains(it.name.lowercase())
        }
    }

    /**
     * Selects by the jobs list only, not by canNow or capabilities, and keeps list order. If no
     * entry has the job, the result is an empty list. For example, DNS gives OVH, Njalla, deSEC,
     * Namecheap, Porkbun and Hetzner DNS, in that order. STORAGE gives Hetzner Cloud and then
     * Backblaze B2, and VPN gives Mullvad alone. The connected-capability query that follows
     * instead strips each connected key with baseId and keeps an entry only when one of those keys
     * equals its id and its capabilities include the one asked for. An empty connected collection
     * therefore always yields an empty list.
     */
    fun forJob(job: ProviderJob): List<ProviderInfo> = all.filter { job in it.jobs }

    /** The connected providers that have [capability]. */
    fun with(capability: Capability, connected: Collection<String>): List<ProviderInfo> =
        all.filter { p -> connected.any { baseId(it) == p.id } && capability in p.capabilities }
}
