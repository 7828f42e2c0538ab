/*
 * Builds a fixed list of screenshot stops through the install wizard, and for any one stop sets a
 * Controller's installer, wizard, pairing and scan state so its pages render as if the earlier
 * steps had happened. `shots` is built once; `show` takes one Shot, pushes its screen stack, calls
 * `seedWizard` to fill catalogue, key, server and quote data, applies the Shot's variant, and sets
 * the screen last. `seedWizard` writes the catalogue on every call but fills servers, keys and the
 * remote list only for BUY and RENT. All data is made of literals defined here.
 */
package org.zalvotix.admin.install

import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.KeyChoice
import org.zalvotix.admin.app.PairPhase
import org.zalvotix.admin.app.Phase
import org.zalvotix.admin.app.ScanPhase
import org.zalvotix.admin.app.ScanState
import org.zalvotix.admin.app.Screen
import org.zalvotix.admin.model.ProviderType
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.ovh.Catalogue
import org.zalvotix.admin.ovh.Place
import org.zalvotix.admin.ovh.Plan
import org.zalvotix.admin.ovh.PlanOption
import org.zalvotix.admin.provider.Quote
import org.zalvotix.admin.provider.RemoteServer
import org.zalvotix.admin.server.EncryptSummary

/**
 * A scripted tour of the install screens. It walks the wizard page by page.
 * Nothing here talks to a provider: the pages are real, the data is invented.
 */
object InstallerDemo {

    /** One stop on the tour. */
    class Shot(
        val name: String,
        val path: PathId?,
        /** Screens to push onto the back stack, in order. */
        val stack: List<String>,
        /** Which state the pages are put in; empty for none. */
        val variant: String = "",
    )

    /**
     * Each stack is a list of screens in order: the last entry is the page on show and the earlier
     * ones form its back stack.
     */
    val shots: List<Shot> = buildList {
        add(Shot("start", null, listOf("start")))
        add(Shot("have", null, listOf("start", "have")))

        val buy = listOf("start", "wantdomain", "provider", "company",
            "plan", "confirm", "key", "encrypt", "install", "done")
        /**
         * Starting at 1 keeps "start" plus at least one more page; i=1 gives "buy-1-wantdomain"
         * with stack [start, wantdomain], and i=9 gives "buy-9-done" with all ten screens.
         */
        for (i in 1 until buy.size) {
            add(Shot("buy-$i-${buy[i]}", PathId.BUY, buy.take(i + 1)))
        }
        // What a page looks like once it has done something.
        add(Shot("buy-4-confirm-done", PathId.BUY, buy.take(6), variant = "ordered"))
        /**
         * take(8) ends at "encrypt", which `show` checks with stack.last() to fill encryption
         * state instead of install state.
         */
        add(Shot("buy-6-encrypt-running", PathId.BUY, buy.take(8), variant = "running"))
        add(Shot("buy-6-encrypt-done", PathId.BUY, buy.take(8), variant = "done"))
        /**
         * take(9) ends at "install", so the "running" variant goes to the install branch in
         * `show`.
         */
        add(Shot("buy-7-install-running", PathId.BUY, buy.take(9), variant = "running"))

        // Rent is the same road, with a server chosen instead of bought.
        add(Shot("rent-0-provider", PathId.RENT, listOf("start", "wantdomain", "provider")))
        val rent = listOf("start", "wantdomain", "provider", "company",
            "pick", "key", "reinstall", "encrypt", "install", "done")
        /**
         * Same scheme as buy: i=4 gives "rent-4-pick" with five screens.
         */
        for (i in 1 until rent.size) {
            add(Shot("rent-$i-${rent[i]}", PathId.RENT, rent.take(i + 1)))
        }

        // Already on ZalvoTix: paste a link, then watch it pair.
        val have = listOf("start", "have", "pair-link", "pairing", "done")
        /**
         * take(3) ends at "pair-link"; "pair-code" is not in `have`, so the next stack is spelled
         * out in full.
         */
        add(Shot("have-1-pair-link", PathId.HAVE_LP, have.take(3)))
        add(Shot("have-2-pair-code", PathId.HAVE_LP,
            listOf("start", "have", "pair-link", "pair-code")))
        /**
         * take(4) ends at "pairing"; these three shots share a stack and differ only in the pair
         * phase set by their variant.
         */
        add(Shot("have-3-pairing", PathId.HAVE_LP, have.take(4), variant = "working"))
        add(Shot("have-3-pairing-failed", PathId.HAVE_LP, have.take(4), variant = "failed"))
        add(Shot("have-4-done", PathId.HAVE_LP, have, variant = "paired"))

        // Not on ZalvoTix yet: reach it, look, put it on it.
        val plain = listOf("start", "have", "reach", "look", "offer", "done")
        /**
         * Starting at 2 skips "start" and "have"; the label uses i-1, so i=2 gives "plain-1-reach"
         * and i=5 gives "plain-4-done".
         */
        for (i in 2 until plain.size) {
            add(Shot("plain-${i - 1}-${plain[i]}", PathId.PLAIN, plain.take(i + 1)))
        }
        /**
         * take(4) ends at "look".
         */
        add(Shot("plain-2-look-found", PathId.PLAIN, plain.take(4), variant = "looked"))

        // Join someone else's server.
        add(Shot("join-1", PathId.JOIN, listOf("start", "join")))
        add(Shot("join-2-result", PathId.JOIN, listOf("start", "join", "joined"),
            variant = "joined"))

        // The single-purpose pages.
        add(Shot("step-key-found", null, listOf("key"), variant = "single"))
        /**
         * The "single" variant makes `show` set the installer's single flag and point it at the
         * demo server.
         */
        add(Shot("step-harden", null, listOf("harden"), variant = "single"))
        add(Shot("step-backups", null, listOf("backups"), variant = "single"))
        add(Shot("step-domain", null, listOf("domain"), variant = "single"))
    }

    /** The server the demo pages talk about. */
    val demoServer = Server("demo", "Home server", "home", host = "203.0.113.20", sshUser = "root")

    /** Put the controller where the screenshot wants to start. */
    fun show(c: Controller, shot: Shot) {
        val w = c.wizard
        val i = c.installer
        // The stack is spread into the vararg of showPage.
        i.showPage(shot.path, *shot.stack.toTypedArray())
        // PLAIN and HAVE_LP have no seedWizard branch that sets a server, so the demo server id is
        // set here.
        if (shot.path == PathId.PLAIN || shot.path == PathId.HAVE_LP) i.serverId = demoServer.id
        if (shot.variant == "single") {
            i.single = true
            i.serverId = demoServer.id
        }
        // This can be null if the controller holds no server with the demo id; then "looked"
        // changes nothing.
        val s = c.servers.firstOrNull { it.id == demoServer.id }
        // Runs for every shot, including those with no path, so the catalogue is always replaced.
        seedWizard(c, shot.path)

        when (shot.variant) {
            "working" -> c.pair.apply { phase = PairPhase.WORKING; message = "Looking for Home server" }
            "failed" -> c.pair.apply {
                phase = PairPhase.FAILED
                message = cantReach("the server")
                detail = "https://203.0.113.9:9604: Couldn't connect"
            }
            "paired" -> c.pair.apply { phase = PairPhase.DONE; message = "Paired as an admin." }
            "joined" -> c.pair.apply {
                phase = PairPhase.DONE
                message = "Joined. You see what Friend's server gives you."
            }
            "ordered" -> {
                w.buyPhase = Phase.DONE
                w.buyMessage = "Your server is ready"
            }
            "running" -> if (shot.stack.last() == "encrypt") {
                w.encPhase = Phase.RUNNING
                w.encAt = 3
                w.scriptNote = "Signed by the ZalvoTix release key (BC92526B3ECA7F41)"
            } else {
                w.installPhase = Phase.RUNNING
                w.installAt = 1
            }
            "done" -> {
                w.encPhase = Phase.DONE
                w.scriptNote = "Signed by the ZalvoTix release key (BC92526B3ECA7F41)"
                w.summary = EncryptSummary(
                    "203.0.113.20", "home-1a2b3c4d", "admin",
                    22022, true, 2222,
                    "root",
                    listOf("ED25519 SHA256:demo"),
                    listOf("ED25519 SHA256:demo2"),
                    "curl -fsSL https://get.example/install.sh | sudo bash",
                )
            }
            // Look shows what was found: in the controller, that is this map.
            "looked" -> if (s != null) {
                // The scan map is keyed by server id.
                c.adopt.scan[s.id] = ScanState(ScanPhase.UNSUPPORTED, "later")
            }
        }
        if (shot.variant == "company") i.requester = "company"
        if (shot.variant == "encrypt") i.requester = "encrypt"
        // The screen is set after all state is in place.
        c.screen = Screen.Doors
    }

    /** Fill in what the provider steps and the wizard would have learned. */
    fun seedWizard(c: Controller, path: PathId?) {
        val w = c.wizard
        val i = c.installer
        val places = listOf(
            Place("GRA", "Gravelines", "France"),
            Place("LON", "London", "United Kingdom"),
        )
        val plan = Plan(
            "ovh", "vps-2", "VPS-2", 6, 12, 100,
            6.5, 6.5, "GBP", 20.0,
            places,
            listOf(PlanOption("backup", "backup", "Automated backup", 1.0)),
        )
        // VPS-1 and VPS-S are copies of VPS-2 with specs and prices replaced and `required`
        // emptied.
        w.catalogue = Catalogue(
            subsidiary = "GB", currency = "GBP", vatPct = 20.0,
            plans = listOf(plan,
                plan.copy(code = "vps-1", name = "VPS-1", cpu = 4, ramGb = 8, diskGb = 75,
                    baseMonthly = 4.2, monthly = 4.2, required = emptyList()),
                plan.copy(code = "vps-s", name = "VPS-S", cpu = 1, ramGb = 1, diskGb = 20,
                    baseMonthly = 2.1, monthly = 2.1, required = emptyList())),
        )
        // False for RENT and for every other path, so only the buy road is marked as buying.
        w.buying = path == PathId.BUY
        when (path) {
            PathId.BUY, PathId.RENT -> {
                w.serverId = demoServer.id
                w.serverName = demoServer.name
                w.remoteId = "vps-demo"
                // One key only, so `w.key` below is always this entry.
                w.keys = listOf(KeyChoice("id_ed25519",
                    "ssh-ed25519 AAAAC3NzaC1lZDI1NTE5AAAAIDemoDemoDemoDemoDemoDemoDemoDemoDemoDemo1 me@laptop",
                    "/home/u/.ssh/id_ed25519.pub", false))
                w.key = w.keys.first()
                w.wasBought = path == PathId.BUY
                i.serverId = demoServer.id
                // Plan, place and quote exist only when buying; RENT works from a server chosen
                // out of the remote list.
                if (path == PathId.BUY) {
                    w.plan = plan
                    w.place = plan.places.first()
                    // The quote reuses the first place, GRA here, as the one already set on the
                    // wizard.
                    w.quote = Quote(ProviderType.OVH, "cart", plan,
                        plan.places.first(), "GBP", 7.5, 9.0, null,
                        listOf("Terms of service" to "https://example.org/terms"))
                }
                val servers = listOf(
                    RemoteServer(ProviderType.OVH, "vps-demo", "Home VPS",
                        "203.0.113.20", "VPS-2", "6 vCPU · 12 GB RAM", "Gravelines",
                        "running", "2027-03-01", true),
                    RemoteServer(ProviderType.OVH, "vps-old", "Old test",
                        "203.0.113.21", "VPS-1", "4 vCPU · 8 GB RAM", "London",
                        "stopped", "2027-01-10", false))
                // The first entry's id matches `w.remoteId`, so the chosen server appears in the
                // list beside a second, stopped one.
                c.ovh.remoteList = servers
            }
            else -> {}
        }
    }
}
