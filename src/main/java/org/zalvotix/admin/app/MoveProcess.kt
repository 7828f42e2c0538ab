/*
 * Lays out a server move as one ordered list of MoveStep objects, each an inner class that reads
 * the shared hub and asks it to do the work. Every step looks at a ServerMove snapshot to decide
 * whether it applies and whether it is done. Its run, check and markDone calls go to the hub or to
 * its RentedPrep helper, which hand back the updated move. Steps that end a milestone pass that
 * stage number to hub.bump, and later steps treat a high enough stage as proof that earlier ones
 * finished. The grouped view comes from the same list through groupBy, which keeps
 * first-appearance order, and step finds a step by its id.
 */
package org.zalvotix.admin.app

import org.zalvotix.admin.install.Verified
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.ServerMove
import org.zalvotix.admin.model.plural

/**
 * The move as named steps, in one list.
 *
 * The bars group these same steps by their [MoveStep.group], so what
 * is drawn cannot drift from what runs: they are one list.
 */
class MoveProcess(private val hub: ServerMoveHub) {

    /**
     * A getter, not a stored field, so each use reads whatever prep the hub holds at that moment.
     */
    private val prep: RentedPrep get() = hub.prep

    /**
     * The command for running [line] by hand on [s] over SSH, with
     * sudo in front unless it logs in as root. Null when there is no
     * server.
     */
    private fun cmdOn(s: Server?, line: String): String? {
        // Without a server there is no host to connect to, so callers get null and offer no manual
        // command.
        if (s == null) return null
        // A blank SSH user falls back to root, so the login line always names a user.
        val user = s.sshUser.ifBlank { "root" }
        // Sudo is left out for root and for a blank user, which the line above logs in as root.
        // For user admin and host h the result is "ssh admin@h", then "sudo " and the command on a
        // second line.
        val sudo = if (s.sshUser == "root" || s.sshUser.isBlank()) "" else "sudo "
        return "ssh $user@${hub.hostOf(s)}\n$sudo$line"
    }

    /** The group of the steps that prepare the machine being moved to. */
    private val prepareGroup = "Prepare the new server"

    /**
     * Falls back to a fixed label when the new server id no longer resolves, so confirmation texts
     * always have a name.
     */
    private fun nameOf(m: ServerMove): String = hub.server(m.bId)?.name ?: "The new server"
    /**
     * Empty when the new server is unknown; Rescue reads a blank result as no manual command.
     */
    private fun addr(m: ServerMove): String = hub.server(m.bId)?.host ?: ""

    /**
     * endsStage numbers the milestones: 1 for the machine ready (Make or UnlockDisk), 2 for
     * ZalvoTix ready (Target or InstallPaired), 3 for the first copy, 4 for the apps applied, 5
     * for the certificates and 6 for the move verified. A step counts as done once the stage
     * passes the one it ends.
     */
    private inner class Make : MoveStep(hub, "make", "New server made and encrypted", "Prepare the new server") {
        override val does = "Orders, encrypts and sets up the new server."
        /**
         * Applies only when m.newServer is set; rented machines reach stage 1 through UnlockDisk
         * instead.
         */
        override fun applies(m: ServerMove) = m.newServer
        override val endsStage = 1
        override val doing = MoveStage.MAKE.doing
        /**
         * Any stage of 1 or more counts, so this step also reads as done once a later milestone is
         * recorded.
         */
        override fun done(m: ServerMove) = m.stage >= 1
        override suspend fun run(m: ServerMove) = hub.make(m)
        /**
         * Passes stage 1, matching endsStage; UnlockDisk passes the same number, as the other way
         * to the machine-ready milestone.
         */
        override suspend fun markDone(m: ServerMove) = hub.bump(m, 1)
    }

    /**
     * Its group name is the same text as prepareGroup, so groupBy puts it with the rented
     * preparation steps.
     */
    inner class Target : MoveStep(hub, "target", "ZalvoTix on the new server", "Prepare the new server") {
        override val does = "Checks ZalvoTix on the new server is ready to receive a move."
        /**
         * Applies whenever the move is not on a rented machine; on rented ones InstallPaired ends
         * stage 2 instead.
         */
        override fun applies(m: ServerMove) = !m.rented
        override val endsStage = 2
        override val doing = MoveStage.SETUP.doing
        override val oneWay = false
        override val rerunnable = true
        override fun done(m: ServerMove) = m.stage >= 2
        override suspend fun run(m: ServerMove) = hub.checkTarget(m)
        /**
         * Passes as soon as the new server returns any status at all. A server removed from the
         * app fails with its own message.
         */
        override suspend fun check(m: ServerMove): Verified {
            val b = hub.server(m.bId) ?: return Verified(false, "The new server is not in the app any more.")
            return if (hub.status(b) != null) Verified(true) else Verified(false, "ZalvoTix on ${b.name} did not answer.")
        }
        override suspend fun markDone(m: ServerMove) = hub.bump(m, 2)
    }

    /**
     * prepareGroup is read when this class is constructed, inside the steps initializer. This
     * works only because steps is declared below prepareGroup, since property initializers run top
     * to bottom.
     */
    private inner class Rescue : MoveStep(hub, "rescue", "Rescue mode", prepareGroup) {
        override val does = "Starts the hosting company's rescue system on the machine, so its disks can be set up. Nothing on its disks changes yet."
        override fun applies(m: ServerMove) = m.rented
        override val erases = true
        override val oneWay = false
        override val observes = true
        /**
         * Any later preparation flag or a reached stage implies rescue already ran, so those count
         * as done as well.
         */
        override fun done(m: ServerMove) = m.rescueDone || m.encDone || m.stage >= 1
        override fun confirmText(m: ServerMove) = "${nameOf(m)} is erased and encrypted. Everything on it is lost."
        override suspend fun run(m: ServerMove) = prep.rescue(m)
        override suspend fun check(m: ServerMove) = prep.rescueCheck(m)
        /**
         * Sets the flag on the latest stored copy of the move, falling back to the given one if
         * the store has none, so flags saved meanwhile are kept.
         */
        override suspend fun markDone(m: ServerMove): ServerMove =
            hub.put((hub.get(m.id) ?: m).copy(rescueDone = true))
        /**
         * Empty text while the flag is unset, so nothing is shown.
         */
        override fun resultLine(m: ServerMove) = if (m.rescueDone) "The rescue system answers" else ""
        /**
         * With no address known there is nothing to SSH to, so no manual command is offered.
         */
        override fun manualCmd(m: ServerMove) = if (addr(m).isBlank()) null else
            ManualCmd(true, "ssh root@${addr(m)}", "Start rescue mode in your hosting company's panel, with this app's SSH key. Then check.")
    }

    inner class Disks : MoveStep(hub, "disks", "Disks found", prepareGroup) {
        override val does = "Looks at the disks the rescue system sees and settles which to use. It only reads."
        override fun applies(m: ServerMove) = m.rented
        override val erases = true
        override val oneWay = false
        override val observes = false
        /**
         * Same rule as Rescue: encryption or a reached stage settles it.
         */
        override fun done(m: ServerMove) = m.disksDone || m.encDone || m.stage >= 1
        override fun confirmText(m: ServerMove) = "${nameOf(m)} is erased and encrypted. Everything on it is lost."
        /**
         * The settled disks are saved together with disksDone, so the next step reads them from
         * the stored move.
         */
        override suspend fun run(m: ServerMove) = hub.put(prep.disks(m).copy(disksDone = true))
        /**
         * Runs the same read as run but saves nothing. A Stop from it becomes a failed check
         * carrying the stop's text; other exceptions are not caught here.
         */
        override suspend fun check(m: ServerMove): Verified = try { prep.disks(m); Verified(true) } catch (e: ServerMoveHub.Stop) { Verified(false, e.text) }
        override suspend fun markDone(m: ServerMove): ServerMove = hub.put((hub.get(m.id) ?: m).copy(disksDone = true))
        override fun resultLine(m: ServerMove) = m.diskLine
    }

    inner class Network : MoveStep(hub, "network", "Network", prepareGroup) {
        override val does = "Reads how the rescue system got its address, so the encrypted system keeps the same way. It only reads."
        override fun applies(m: ServerMove) = m.rented
        override val erases = true
        override val oneWay = false
        override fun done(m: ServerMove) = m.netDone || m.encDone || m.stage >= 1
        override fun confirmText(m: ServerMove) = "${nameOf(m)} is erased and encrypted. Everything on it is lost."
        /**
         * Like Disks, saves what the read found along with netDone.
         */
        override suspend fun run(m: ServerMove) = hub.put(prep.network(m).copy(netDone = true))
        /**
         * Same check pattern as Disks: the read is repeated, not stored.
         */
        override suspend fun check(m: ServerMove): Verified = try { prep.network(m); Verified(true) } catch (e: ServerMoveHub.Stop) { Verified(false, e.text) }
        override suspend fun markDone(m: ServerMove): ServerMove = hub.put((hub.get(m.id) ?: m).copy(netDone = true))
        override fun resultLine(m: ServerMove) = m.netLine
    }

    private inner class EncryptDisk : MoveStep(hub, "encrypt", "Encrypt the disk", prepareGroup) {
        override val does = "Erases the machine and puts an encrypted Debian on it with ZalvoTix's signed script. Everything on its disks is lost."
        override fun applies(m: ServerMove) = m.rented
        /**
         * Together with erases, marks the step that wipes the machine; confirmText gives the
         * warning shown for it.
         */
        override val destructive = true
        override val erases = true
        override val observes = true
        /**
         * Only encDone or a reached stage count; the earlier rescue, disk and network flags do
         * not.
         */
        override fun done(m: ServerMove) = m.encDone || m.stage >= 1
        override fun confirmText(m: ServerMove) =
            "${nameOf(m)} is erased and encrypted. Everything on it is lost."
        override suspend fun run(m: ServerMove) = prep.encrypt(m)
        override suspend fun check(m: ServerMove) = prep.encryptCheck(m)
        /**
         * Marking is left to prep rather than set here, unlike the other rented steps.
         */
        override suspend fun markDone(m: ServerMove) = prep.markEncrypted(m)
        override fun resultLine(m: ServerMove) =
            if (m.encDone) "Encrypted. The disk password is kept in LibreVault" else ""
        override fun manualCmd(m: ServerMove) = prep.byHandCommand(m)
    }

    private inner class UnlockDisk : MoveStep(hub, "unlock", "Unlock address and disk password", prepareGroup) {
        override val does = "Starts the machine from its encrypted disk, checks its identity against what the script printed, and unlocks it with the disk password kept in LibreVault."
        override fun applies(m: ServerMove) = m.rented
        override val oneWay = false
        override val observes = true
        override val endsStage = 1
        /**
         * Also done at any stage of 1 or more, which this step's own markDone sets.
         */
        override fun done(m: ServerMove) = m.unlockDone || m.stage >= 1
        override suspend fun run(m: ServerMove) = prep.unlock(m)
        override suspend fun check(m: ServerMove) = prep.unlockCheck(m)
        /**
         * Sets unlockDone on the freshest stored move and saves it, then passes the saved result
         * to bump with stage 1.
         */
        override suspend fun markDone(m: ServerMove): ServerMove =
            hub.bump(hub.put((hub.get(m.id) ?: m).copy(unlockDone = true)), 1)
        override fun resultLine(m: ServerMove) = if (m.unlockDone) "Kept in LibreVault" else ""
    }

    inner class InstallPaired : MoveStep(hub, "install", "ZalvoTix installed and paired", prepareGroup) {
        override val does = "Installs ZalvoTix on the machine and checks this app can run its commands, so it is ready to receive a move."
        override fun applies(m: ServerMove) = m.rented
        /**
         * Same stage 2 as Target. Which of the two applies depends on m.rented.
         */
        override val endsStage = 2
        override val doing = MoveStage.SETUP.doing
        override val oneWay = false
        override val rerunnable = true
        override val observes = true
        override fun done(m: ServerMove) = m.stage >= 2
        override suspend fun run(m: ServerMove) = prep.install(m)
        /**
         * The same status test as Target.
         */
        override suspend fun check(m: ServerMove): Verified {
            val b = hub.server(m.bId) ?: return Verified(false, "The new server is not in the app any more.")
            return if (hub.status(b) != null) Verified(true) else Verified(false, "ZalvoTix on ${b.name} did not answer.")
        }
        override suspend fun markDone(m: ServerMove) = hub.bump(m, 2)
    }

    /**
     * Its literal group name equals prepareGroup, so it is drawn under the preparation steps.
     */
    private inner class Addresses : MoveStep(hub, "addresses", "Web addresses looked at", "Prepare the new server") {
        override val does = "Looks at how each web address will be switched, before anything is copied, and says what is worth doing first."
        /**
         * Reaching the first copy, by stage or by liveDone, also counts as done.
         */
        override fun done(m: ServerMove) = m.addressesChecked || m.stage >= 3 || m.liveDone
        override val oneWay = false
        override val rerunnable = true
        override suspend fun run(m: ServerMove) = hub.checkAddresses(m)
        override fun resultLine(m: ServerMove) = m.addressesLine
    }

    private inner class Room : MoveStep(hub, "room", "Room checked", "Move") {
        override val does = "Makes a one-time key on the old server and a receiving account on the new one, and checks the new disk has room."
        /**
         * A non-blank receive value on the move, or a stage at or past the first copy, marks the
         * room as checked.
         */
        override fun done(m: ServerMove) = m.receive.isNotBlank() || m.stage >= 3
        override val doing = MoveStage.COPY.doing
        override suspend fun run(m: ServerMove) = hub.prepareReceive(m)
    }

    inner class Live : MoveStep(hub, "live", "First copy (your server stays on)", "Move") {
        override val does = "Copies every app to the new server while yours keeps running. Nothing is offline."
        override fun done(m: ServerMove) = m.liveDone || m.stage >= 3
        override val endsStage = 3
        override suspend fun run(m: ServerMove) = hub.copyLive(m)
        override suspend fun check(m: ServerMove): Verified {
            val a = hub.server(m.aId) ?: return Verified(false, "The old server is not in the app any more.")
            // Accepts final-copied too, so a check after the final copy still confirms the first
            // one. Any other phase, or no status, fails.
            val ph = hub.status(a)?.phase
            return if (ph == "live-copied" || ph == "final-copied") Verified(true)
            else Verified(false, "The old server does not say the first copy finished.")
        }
        /**
         * Saves liveDone first, then passes the saved move to bump with stage 3.
         */
        override suspend fun markDone(m: ServerMove) =
            hub.bump(hub.put((hub.get(m.id) ?: m).copy(liveDone = true)), 3)
        /**
         * Example: appsDone 4 shows "4 apps copied"; zero shows nothing.
         */
        override fun resultLine(m: ServerMove) =
            if (m.appsDone > 0) "${m.appsDone} apps copied" else ""
    }

    private inner class Ready : MoveStep(hub, "ready", "Getting the new server ready (your server stays on)", "Move") {
        override val does = "Restores every app on the new server from the first copy without starting it. Anything that could go wrong shows now, while your server is still running."
        /**
         * Once the final copy has started, readiness counts as settled even if prepared was never
         * set.
         */
        override fun done(m: ServerMove) = m.prepared || m.finalStarted || m.stage >= 4
        override val oneWay = false
        override val rerunnable = true
        override suspend fun run(m: ServerMove) = hub.makeReady(m)
        override fun resultLine(m: ServerMove) = m.preparedLine
    }

    inner class Final : MoveStep(hub, "final", "Final copy (apps are stopped)", "Move") {
        override val does = "Stops your apps and copies only what changed since the first copy. From here until your apps start on the new server, they are offline."
        override fun done(m: ServerMove) = m.finalDone || m.stage >= 4
        override val doing = MoveStage.FINAL.doing
        override val destructive = true
        override suspend fun run(m: ServerMove) = hub.copyFinal(m)
        override suspend fun check(m: ServerMove): Verified {
            val a = hub.server(m.aId) ?: return Verified(false, "The old server is not in the app any more.")
            // Only the final-copied phase passes; live-copied alone fails here.
            return if (hub.status(a)?.phase == "final-copied") Verified(true)
            else Verified(false, "The old server does not say the final copy finished.")
        }
        /**
         * Sets finalStarted together with finalDone, which also satisfies Ready's done test.
         */
        override suspend fun markDone(m: ServerMove) =
            hub.put((hub.get(m.id) ?: m).copy(finalStarted = true, finalDone = true))
    }

    inner class Apply : MoveStep(hub, "apply", "Starting your apps on the new server", "Move") {
        override val does = "Brings the final copy into each app on the new server and starts it."
        /**
         * Ready, Final and Apply all read stage 4 or more as done; this step's markDone sets it.
         */
        override fun done(m: ServerMove) = m.applied || m.stage >= 4
        override val destructive = true
        override val endsStage = 4
        override suspend fun run(m: ServerMove) = hub.restoreApply(m)
        override suspend fun check(m: ServerMove): Verified {
            val b = hub.server(m.bId) ?: return Verified(false, "The new server is not in the app any more.")
            // Only the applied phase on the new server passes.
            return if (hub.status(b)?.phase == "applied") Verified(true)
            else Verified(false, "The new server does not say the restore finished.")
        }
        /**
         * Saves applied, then passes the saved move to bump with stage 4.
         */
        override suspend fun markDone(m: ServerMove) =
            hub.bump(hub.put((hub.get(m.id) ?: m).copy(applied = true)), 4)
        override fun resultLine(m: ServerMove) =
            if (m.appsDone > 0) "${m.appsDone} apps restored" else ""
    }

    inner class Dns : MoveStep(hub, "dns", "Web addresses", "Switch") {
        override val does = "Points your web addresses at the new server, keeping what they said before so Move back can put them right."
        override fun done(m: ServerMove) = m.dnsDone || m.stage >= 5
        override val oneWay = false
        /**
         * Stays unfinished after done until stage 6, or while any address still has to be changed
         * by hand. With two manual entries at stage 5 the step is done yet unfinished and shows "2
         * to change by hand".
         */
        override fun unfinished(m: ServerMove) = m.dnsManual.isNotEmpty() || m.stage < 6
        override val doing = MoveStage.SWITCH.doing
        override suspend fun run(m: ServerMove) = hub.switchAddresses(m)
        /**
         * Offers the dns-plan command to run by hand on the new server; with no new server there
         * is no command.
         */
        override fun manualCmd(m: ServerMove) = cmdOn(hub.server(m.bId), "zalvotix move dns-plan")
            ?.let { ManualCmd(true, it) }
        override suspend fun check(m: ServerMove): Verified {
            val b = hub.server(m.bId) ?: return Verified(false, "The new server is not in the app any more.")
            // A missing count fails the check rather than being read as zero. Any count above zero
            // fails with how many are left.
            val left = hub.dnsLeft(b) ?: return Verified(false, "The new server did not say which addresses are left.")
            if (left != 0) return Verified(false, "${plural(left, "web address")} still point at the old server.")
            return Verified(true)
        }
        override suspend fun markDone(m: ServerMove): ServerMove =
            hub.put((hub.get(m.id) ?: m).copy(dnsDone = true))
        override fun resultLine(m: ServerMove) =
            if (m.dnsManual.isNotEmpty()) "${m.dnsManual.size} to change by hand" else ""
    }

    private inner class Devices : MoveStep(hub, "devices", "Devices and VPN", "Switch") {
        override val does = "Points your devices and VPN at the new server, and gives it the server's name here."
        /**
         * Both devicesDone and entriesSwapped must be set; one without the other is not done.
         */
        override fun done(m: ServerMove) = (m.devicesDone && m.entriesSwapped) || m.stage >= 5
        override suspend fun run(m: ServerMove) = hub.switchDevicesAndNames(m)
    }

    private inner class Certs : MoveStep(hub, "certs", "Certificates", "Switch") {
        override val does = "Lets the new server ask for its certificates once every name points at it."
        override fun done(m: ServerMove) = m.certsDone || m.stage >= 5
        override val oneWay = false
        override val rerunnable = true
        override val endsStage = 5
        override suspend fun run(m: ServerMove) = hub.releaseCerts(m)
        /**
         * Sets certsDone on the latest stored move and saves it, then passes it to bump with stage
         * 5.
         */
        override suspend fun markDone(m: ServerMove): ServerMove {
            val r = (hub.get(m.id) ?: m).copy(certsDone = true)
            return hub.bump(hub.put(r), 5)
        }
    }

    inner class Verify : MoveStep(hub, "verify", "Everything checked", "Confirm") {
        override val does = "Asks the new server to check every app, sign-in, address and key."
        override val endsStage = 6
        override val doing = MoveStage.CHECK.doing
        override val oneWay = false
        override val rerunnable = true
        override fun done(m: ServerMove) = m.verified || m.stage >= 6
        override suspend fun run(m: ServerMove) = hub.verify(m)
        /**
         * Checking means running the verification again; a Stop becomes a failed check with its
         * text.
         */
        override suspend fun check(m: ServerMove): Verified = try { hub.verify(m); Verified(true) } catch (e: ServerMoveHub.Stop) { Verified(false, e.text) }
        override suspend fun markDone(m: ServerMove) = hub.bump(m, 6)
        /**
         * Offers the same verification by hand on the new server over SSH.
         */
        override fun manualCmd(m: ServerMove) =
            cmdOn(hub.server(m.bId), "zalvotix move verify")?.let { ManualCmd(true, it) }
    }

    /** Running it changes nothing; it only shows what the move recorded
     *  about the server ID. */
    private inner class ServerId : MoveStep(hub, "serverid", "Server ID carried", "Confirm") {
        override val does = "The new server keeps the old one's own ID, so every app still knows which server it is."
        /**
         * Shown while the move is unverified, and afterwards only if the move recorded seeing the
         * server ID; otherwise the step drops out.
         */
        override fun applies(m: ServerMove) = !m.verified || m.serverIdSeen
        /**
         * Done needs all three: verified, the ID seen and the ID matching.
         */
        override fun done(m: ServerMove) = m.verified && m.serverIdSeen && m.serverIdOk
        override fun resultLine(m: ServerMove) = m.serverIdLine
        /**
         * Returns the move unchanged; there is no work to run.
         */
        override suspend fun run(m: ServerMove) = m
        override val oneWay = false
        override val rerunnable = false
    }

    private inner class Cleanup : MoveStep(hub, "cleanup", "Clean up after the move", "Confirm") {
        override val does = "Removes the temporary receiving account and the move's copy on the new server. Nothing on the old server changes."
        override val destructive = true
        override val asksFirst = true
        /**
         * Falls back to a fixed name when the new server is no longer known.
         */
        override fun confirmText(m: ServerMove): String {
            val name = hub.server(m.bId)?.name ?: "the new server"
            return "The temporary receiving account on $name is removed. The old server is not touched."
        }
        /**
         * A move whose state is "done" counts as cleaned even without the flag.
         */
        override fun done(m: ServerMove) = m.cleaned || m.state == "done"
        override suspend fun run(m: ServerMove) = hub.cleanupReceive(m)
    }

    /**
     * The title and the does text both read keepDays when the step is constructed, so a later
     * change to it does not update them.
     */
    inner class Finish : MoveStep(hub, "finish", "Old server kept ${hub.keepDays} days", "Confirm") {
        override val does = "Keeps the old server for ${hub.keepDays} days, in case you want to move back."
        override fun done(m: ServerMove) = m.state == "done"
        /**
         * The result of finish is ignored. The move is read back from the store, or the given one
         * is returned when the store has none.
         */
        override suspend fun run(m: ServerMove): ServerMove { hub.finish(m); return hub.get(m.id) ?: m }
    }

    /** In the order they run. The list places the work;
     *  [MoveStep.group] is the name the bars show it beneath. */
    val steps: List<MoveStep> = listOf(
        // Prepare the new server
        Make(), Rescue(), Disks(), Network(),
        EncryptDisk(), UnlockDisk(), InstallPaired(),
        Target(), Addresses(),
        // Move
        Room(), Live(), Ready(), Final(), Apply(),
        // Switch
        Dns(), Devices(), Certs(),
        // Confirm
        Verify(), ServerId(), Cleanup(), Finish(),
    )

    /** The steps grouped by [MoveStep.group], in the order the groups first appear. */
    val groups: List<Pair<String, List<MoveStep>>> =
        steps.groupBy { it.group }.toList()

    /**
     * Returns the first step with that id, or null. The ids in the list above are all distinct, so
     * at most one can match.
     */
    fun step(id: String) = steps.firstOrNull { it.id == id }
}
