package org.zalvotix.admin.app

import androidx.compose.runtime.mutableStateMapOf
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.zalvotix.admin.oneapp.AppLink
import org.zalvotix.admin.oneapp.AppResult
import org.zalvotix.admin.oneapp.VpnInfo

// The pairing flow that is started from a pairing link: it redeems the code, saves the keys, and
// sets up the server.
// Members used here that are declared elsewhere in the class:
//   companion object
//   val api: AppApi
//   var phase: PairPhase
//   var message: String
//   var detail: String
//   val deviceName: String
//   val steps: JoinSteps
//   fun beginSteps(network: Boolean)
//   fun took(what: String)
//   var target: String
//   var pairedId: String?
//   val finishing: SnapshotStateMap<String, String>
//   suspend fun settle(s0: Server, expectNetwork: Boolean)
//   fun cantReach(name: String): String
//   internal suspend fun afterPairing(r: InviteRedeemed, wg: WgKeys?, sshPub: String?)
//   fun invite(link: AppLink.Invite)
//   internal fun askPassword(serverId: String)
//   private suspend fun finish(r: AppResult<Redeemed>, expectedId: String, addresses: List<String>, pins: Map<String, String>, used: String, settle: Boolean, ssh: RedeemedSsh?, hold: Boolean): Boolean
//   val attachTo: String?
//   suspend fun redeemOn(addresses, pins, keyAsked, sent, redeem): Triple<AppResult<InviteRedeemed>, String, String>
class PairHub(private val c: Controller) {

  val vpn = mutableStateMapOf<String, VpnInfo>()

  /** The invite a code was typed into the join field for, ready to redeem if that field held an
   *  invite rather than a pairing code. Kept for the redemption that follows the check's result,
   *  then cleared. */
  private var typedInvite: AppLink.Invite? = null

  /** Runs [f] on the UI dispatcher. */
  private suspend fun <T> onUi(f: suspend () -> T): T = withContext(c.p.uiDispatcher) { f() }

  fun pair(link: AppLink.Pair) {
    // A second pair request while one is running is dropped; the phase is the only guard.
    if (phase == PairPhase.WORKING) return
    phase = PairPhase.WORKING
    message = "Looking for ${link.name.ifBlank { "the server" }}"
    target = link.name
    pairedId = null
    beginSteps(c.networks.available)
    c.scope.launch(c.p.uiDispatcher) {
      detail = ""
      val (wg, sshPub) = withContext(c.p.io) { c.enroll.forPair() }
      val (result, used, why) = redeemOn(link.addresses, link.pins, wg != null, {
        // The callback can run once per address tried, so step 1 is recorded only the first time.
        if (steps.at < 1) took("1 reaching the server")
        steps.sent(c.p.now())
      }) { a, pin, t ->
        api.pairRedeem(a, link.code, wg?.publicKey, sshPub, deviceName, c.p.device.kind, "0.41.61", if (wg != null) c.enroll.deviceId() else null, pin, t)
      }
      // A typed code the server rejects as a pairing code is tried again as an invite.
      val asInvite = typedInvite?.takeIf { it.code == link.code }
      // Cleared after one use, so a later pairing with the same code is never retried as an
      // invite.
      typedInvite = null
      // Only a real rejection of the code falls back to an invite; an offline error stays a
      // pairing failure.
      if (asInvite != null && result is AppResult.Err && !result.offline && result.code == "bad_code") {
        c.p.log("pair: the typed code is not a pairing code, trying it as an invite")
        phase = PairPhase.IDLE
        invite(asInvite)
        return@launch
      }
      val redeemed = when (result) {
        is AppResult.Err -> {
          phase = PairPhase.FAILED
          steps.fail()
          if (result.offline) {
            message = cantReach(link.name)
            detail = why
            if (wg != null) {
              detail = "$detail\n\nIf ${link.name.ifBlank { "the server" }} now lists this phone, make a new code there: this phone keeps its keys, so the same device is used again.".trim()
            }
            return@launch
          }
          message = result.message
          return@launch
        }
        is AppResult.Ok -> result.value
      }
      c.p.log("redeem ok vpn=${redeemed.vpn?.let { it.failed ?: "ok" } ?: "none"} ssh=${redeemed.ssh?.let { it.failed ?: "ok" } ?: "none"} keyAsked=${wg != null}")
      took("2 code checked, private connection and SSH key made by the server")
      steps.accepted(c.p.now())
      // When the link carries no addresses, the one that answered is stored. A false result ends
      // the flow here.
      if (!finish(AppResult.Ok(redeemed.redeemed), link.serverId, link.addresses.ifEmpty { listOf(used) }, link.pins, used, false, redeemed.ssh, attachTo == null)) return@launch
      // Failing to delete the stored key must not undo a pairing that already finished.
      runCatching { c.p.secrets.delete("pair:wg") }
      val s = c.servers.firstOrNull { it.paired?.serverId == redeemed.redeemed.serverId }
      if (s == null) {
        steps.saved(c.p.now())
      } else {
        finishing[s.id] = "Finishing setup"
        c.noteJoined(s.id)
        // The network is expected only when the server returned a working VPN and a key was asked
        // for.
        c.firstRun.begin(s.id, redeemed.vpn != null && redeemed.vpn?.failed == null && wg != null)
        afterPairing(redeemed, wg, sshPub)
        took("3 keys saved, private connection up")
        steps.saved(c.p.now())
        settle(s, redeemed.vpn != null && redeemed.vpn?.failed == null && wg != null)
      }
      took("4 first look at the server")
      steps.connected(c.p.now())
      phase = PairPhase.DONE
      // With no matching saved server the flow still ends as DONE, but there is nothing to check
      // or set up.
      if (s == null) return@launch
      // Auto setup runs only when the finishing mark set above has been removed by now.
      if (finishing[s.id] == null) {
        // Set up the saved copy of the server when there is one.
        runCatching { c.autoSetup.run(c.servers.firstOrNull { it.id == s.id } ?: s) }
      }
      c.checkOne(s)
      askPassword(s.id)
    }
  }
}
